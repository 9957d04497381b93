package com.ixdalio.rx.payment.tools

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/** The app's vertical list layout. */
class LscLinearLayoutManager(context: Context) : LinearLayoutManager(context)
