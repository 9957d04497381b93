package com.ixdalio.rx.network.course

import java.util.Date

/**
 * A time range in which a section may not be studied.
 */
data class DateRange(val startDate: Date, val endDate: Date)
