/*
 * Fragment lifecycle callback that reports fragment visits to the NLBpsImpl singleton. Resuming
 * only logs. Pausing sends a leave-page event when the fragment's class already has a page id,
 * then logs. The destroy and detach overrides only call the superclass.
 */
package com.quavevex.bps.listener;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quavevex.bps.service.impl.NLBpsImpl;

public class BpsFragmentLifeCycle extends FragmentManager.FragmentLifecycleCallbacks {

    private NLBpsImpl nlBps;

    public BpsFragmentLifeCycle() {
        nlBps = NLBpsImpl.getInstance();
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        super.onFragmentResumed(fm, f);
        nlBps.logUtil("onFragmentResumed："+"进入 "+ f.getClass().getSimpleName());
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        super.onFragmentPaused(fm, f);
        // A class gets a page id only through trackEvent, so a fragment that never tracked an
        // event is paused without any request.
        if (nlBps.existPage(f)) {
            // 离开页面
            nlBps.leavePage(f);
        }
        nlBps.logUtil("onFragmentPaused："+"离开 "+ f.getClass().getSimpleName());
    }

    @Override
    public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
        super.onFragmentDestroyed(fm, f);
    }

    @Override
    public void onFragmentDetached(FragmentManager fm, Fragment f) {
        super.onFragmentDetached(fm, f);
    }
}
