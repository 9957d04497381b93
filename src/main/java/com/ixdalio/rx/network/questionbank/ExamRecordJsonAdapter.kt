/*
 * Converts ExamRecord to and from JSON objects with Moshi's streaming reader and writer. fromJson
 * matches each key against a fixed name table, reads the value through a per-type adapter, rejects
 * JSON null and clears one mask bit per field found. When all five fields arrive the record is
 * built directly; otherwise the mask goes to ExamRecord's default-argument constructor, looked up
 * by reflection once and cached, so absent fields take their declared defaults.
 */
package com.ixdalio.rx.network.questionbank

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ExamRecordJsonAdapter(moshi: Moshi) : JsonAdapter<ExamRecord>() {
    /**
     * The position of each name here is the branch number in fromJson's when, so reordering names
     * without the branches would store values in the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("examBeginTime",
            "examEndTime", "examPaperId", "id", "score")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(),
            "examBeginTime")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "examPaperId")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
            "score")

    @Volatile
    private var constructorRef: Constructor<ExamRecord>? = null

    override fun toString(): String {
        return StringBuilder(32).append("GeneratedJsonAdapter(").append("ExamRecord").append(')').toString()
    }

    override fun fromJson(reader: JsonReader): ExamRecord {
        // Bit mask of fields still missing; a cleared bit marks a field read from the JSON.
        var mask0 = -1

        // Locals are nullable so a null from an adapter can be caught; their starting values only
        // matter where the matching mask bit is cleared.
        var examBeginTime: Long? = 0
        var examEndTime: Long? = 0
        var examPaperId: String? = null
        var id: String? = null
        var score: Int? = 0
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    examBeginTime = longAdapter.fromJson(reader)
                    if (examBeginTime == null) {
                        throw Util.unexpectedNull("examBeginTime", "examBeginTime", reader);
                    }
                    // Clears bit 0; examEndTime, examPaperId, id and score clear bits 1 through 4.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }

                1 -> {
                    examEndTime = longAdapter.fromJson(reader)
                    if (examEndTime == null) {
                        throw Util.unexpectedNull("examEndTime", "examEndTime", reader);
                    }
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    examPaperId = stringAdapter.fromJson(reader)
                    if (examPaperId == null) {
                        throw Util.unexpectedNull("examPaperId", "examPaperId", reader)
                    }

                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    id = stringAdapter.fromJson(reader)

                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader);
                    }
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    score = intAdapter.fromJson(reader)
                    if (score == null) {
                        throw Util.unexpectedNull("score", "score", reader)
                    }
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

            }
        }
        reader.endObject()

        // Equal only when bits 0 to 4 are all cleared, that is, every field was present in the
        // JSON.
        if (mask0 == 0xffffffe0.toInt()) {
            return ExamRecord(
                    examBeginTime = examBeginTime!!,
                    examEndTime = examEndTime!!,
                    examPaperId = examPaperId!!,
                    id = id!!,
                    score = score!!)
        } else {
            var constructorRef: Constructor<ExamRecord>? = this.constructorRef
            if (constructorRef == null) {
                // The five property types are followed by an Int for the mask and the marker type
                // that Kotlin's default-argument constructor takes.
                constructorRef = ExamRecord::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                        Long::class.javaPrimitiveType,
                        String::class.java,
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = constructorRef
            }

            // Example: JSON with only id and score leaves mask 0xffffffe7; bits 0 to 2 still set
            // make the constructor use 0L, 0L and "" instead, so the null examPaperId is never
            // stored.
            return constructorRef!!.newInstance(examBeginTime,
                    examEndTime,
                    examPaperId,
                    id,
                    score,
                    mask0,
                    null)
        }


    }


    override fun toJson(writer: JsonWriter, value_: ExamRecord?) {
        // A null record cannot be written here; Moshi's nullSafe() wrapper writes JSON null before
        // this method is reached.
        if (value_== null){
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written, defaults included, so the output always has all five fields in
        // this order.
        writer.beginObject()
        writer.name("examBeginTime")
        longAdapter.toJson(writer, value_.examBeginTime)
        writer.name("examEndTime")
        longAdapter.toJson(writer, value_.examEndTime)
        writer.name("examPaperId")
        stringAdapter.toJson(writer, value_.examPaperId)
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("score")
        intAdapter.toJson(writer, value_.score)
        writer.endObject()
    }
}
