package com.ixdalio.rx.activity

/** Told whether the progress just sent to the server was saved. */
interface OnSaveProgressListener {
    fun onSaveSuccess()
    fun onSaveFail()
}
