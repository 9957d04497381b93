/*
 * Converts DateRange to and from a JSON object whose startDate and endDate are epoch milliseconds.
 * fromJson collects both numbers in any order and skips other keys. It builds the Date pair only
 * after the object closes, and throws if either end is absent; toJson writes the two ends back as
 * numbers.
 */
package com.ixdalio.rx.network.course

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

/**
 * Reads and writes [DateRange] with both ends in milliseconds; Moshi finds it by name through
 * DateRange's @JsonClass.
 */
class DateRangeJsonAdapter(@Suppress("UNUSED_PARAMETER") moshi: Moshi) : JsonAdapter<DateRange>() {

    /**
     * selectName answers 0 for startDate, 1 for endDate and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("startDate", "endDate")

    override fun toString(): String = "GeneratedJsonAdapter(DateRange)"

    override fun fromJson(reader: JsonReader): DateRange {
        var startDate: Long? = null
        var endDate: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null here fails inside nextLong rather than as a missing property.
                0 -> startDate = reader.nextLong()
                1 -> endDate = reader.nextLong()
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return DateRange(
            startDate = Date(startDate ?: throw Util.missingProperty("startDate", "startDate", reader)),
            endDate = Date(endDate ?: throw Util.missingProperty("endDate", "endDate", reader))
        )
    }

    override fun toJson(writer: JsonWriter, value: DateRange?) {
        // Only non-null ranges are written; wrap the adapter with nullSafe to allow null.
        if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("startDate").value(value.startDate.time)
        writer.name("endDate").value(value.endDate.time)
        writer.endObject()
    }
}
