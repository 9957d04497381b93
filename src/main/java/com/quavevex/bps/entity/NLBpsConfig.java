package com.quavevex.bps.entity;

/**
 * What the SDK is initialised with: the app's identifier and whether it runs in debug mode (debug
 * logs the events and sends no trigger).
 */
public class NLBpsConfig {

    private final String appId;
    private final boolean debug;

    public NLBpsConfig(String appId, boolean debug) {
        this.appId = appId;
        this.debug = debug;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isDebug() {
        return debug;
    }
}
