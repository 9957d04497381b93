package com.ixdalio.rx.view

/**
 * The screen ResetPassController serves; the controller answers through the listener of each
 * call, so the screen needs no further members.
 */
interface ResetPassView
