package com.ixdalio.planmodulekotlin.utils

/** The plan module shows toasts as the app does. */
typealias ToastUtils = com.ixdalio.rx.utils.ToastUtils

/** The plan module measures the screen as the app does. */
typealias DisplayUtil = com.ixdalio.rx.utils.DisplayUtil
