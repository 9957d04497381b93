/*
 * Turns three Android visibility signals into calls to the overridable onFragmentVisibleChange
 * hook: a changed user-visible hint while resumed, a hidden-state toggle, and resume or pause
 * while the hint is set and the fragment is not hidden.
 */
package com.ixdalio.rx.base

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

/**
 * Fragment基类
 */
open class KBaseFragment : Fragment() {

    open fun onFragmentFirstVisible() {
    }

    open fun onFragmentVisibleChange(isVisible: Boolean) {
    }

    open fun reuseView(isReuse: Boolean) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }

    @Suppress("OVERRIDE_DEPRECATION")
    /**
     * 仅在已resume且可见状态发生变化时，通知onFragmentVisibleChange
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        var isVisible = false
        // Compared before super updates userVisibleHint, so this flag records whether the hint
        // actually changed.
        if (isVisibleToUser != userVisibleHint) {
            isVisible = true
        }
        super.setUserVisibleHint(isVisibleToUser)
        // When not yet resumed, nothing is reported here; onResume reports visibility once the
        // fragment resumes.
        if (this.isResumed && isVisible) {
            if (userVisibleHint) {
                onFragmentVisibleChange(true)
            } else {
                onFragmentVisibleChange(false)
            }
        }
    }

    /**
     * 在显示和隐藏的时候，都会调用这个方法
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reports on every toggle, without checking the resumed state or userVisibleHint.
        if (hidden) {
            onFragmentVisibleChange(false)
        } else {
            onFragmentVisibleChange(true)
        }
    }

    /**
     * 在onResume方法被调用，如果用户可见且未隐藏，调用onFragmentVisibleChange（true）方法
     */
    override fun onResume() {
        super.onResume()
        if (userVisibleHint) {
            if (!isHidden) {
                onFragmentVisibleChange(true)
            }
        }
    }

    /**
     * 在onPause方法被调用，如果用户可见且未隐藏，调用onFragmentVisibleChange（false）方法
     */
    override fun onPause() {
        super.onPause()
        // Uses the same condition as onResume, so each resume report gets a matching pause report.
        if (userVisibleHint) {
            if (!isHidden) {
                onFragmentVisibleChange(false)
            }
        }
    }

}
