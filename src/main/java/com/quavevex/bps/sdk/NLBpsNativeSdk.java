/*
 * Public entry point that passes init, event tracking and version queries to the shared NLBpsImpl
 * singleton. Every instance uses that one static service, so building an instance with arguments
 * is the same as calling init.
 */
package com.quavevex.bps.sdk;

import android.app.Activity;

import com.quavevex.bps.entity.NLBpsConfig;
import com.quavevex.bps.service.impl.NLBpsImpl;

import java.util.Map;

public class NLBpsNativeSdk {

    private static NLBpsImpl nativeService = NLBpsImpl.getInstance();

    public NLBpsNativeSdk() {
    }

    public NLBpsNativeSdk(Activity app, NLBpsConfig config) {
        this.init(app, config);
    }

    public void init(Activity app, NLBpsConfig config) {
        nativeService.init(app, config);
    }

    public void trackEvent(Object page, String eventName, Map<String, Object> data) {
        nativeService.trackEvent(page, eventName, data);
    }

    public String sdkVersion() {
        return nativeService.sdkVersion();
    }


}
