package com.ixdalio.rx.network.course

import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * A time range in which a section may not be studied; the server sends both ends in
 * milliseconds.
 */
@JsonClass(generateAdapter = true)
data class DateRange(val startDate: Date, val endDate: Date)
