/*
 * Converts SectionInfoModel to and from JSON objects with Moshi, using one delegate adapter per
 * value type. fromJson walks the object's keys through the options table, keeps each decoded value
 * in a local and clears that key's bit in a mask. It then builds the model through the primary
 * constructor when every key appeared. When some keys were absent, it uses Kotlin's
 * default-argument constructor, found by reflection and cached. toJson writes all nine keys in a
 * fixed order, and the cached constructor is the only state kept between calls.
 */
package com.ixdalio.rx.network.course

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SectionInfoModelJsonAdapter(moshi: Moshi) : JsonAdapter<SectionInfoModel>() {

    /**
     * Position in this list is the index selectName returns, so the order must match the when
     * branches 0 to 8 in fromJson; moving a key here without moving its branch stores values in
     * the wrong property.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "video",
        "inValidTimeSlot",
        "suspendTimeList",
        "screenRecordDuration",
        "screenRecordTimeList",
        "showProgressBar",
        "faceVerifyLimitTime",
        "takeTimeList",
        "questionTimeList"
    )

    /**
     * The last argument names the property for Moshi's error reporting; each delegate is looked up
     * once per adapter instance, not on every read.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java,
        emptySet(),
        "videoUrl"
    )

    private val listOfDateRangeAdapter: JsonAdapter<List<DateRange>> =
        moshi.adapter<List<DateRange>>(
            Types.newParameterizedType(
                List::class.java,
                DateRange::class.java
            ), emptySet(), "notAllowStudyTimes"
        )

    /**
     * One adapter serves all four List<Int> properties; the element type is the boxed Integer
     * because list elements cannot be primitive.
     */
    private val listOfIntAdapter: JsonAdapter<List<Int>> = moshi.adapter<List<Int>>(
        Types.newParameterizedType(
            List::class.java,
            Int::class.javaObjectType
        ), emptySet(), "suspendTimeList"
    )

    /**
     * Typed with the primitive int class to match the non-null Int properties it reads and writes.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.javaPrimitiveType,
        emptySet(), "recordVideoDuration"
    )

    /**
     * Capacity 38 is exactly the length of the result: 21 characters of prefix, 16 of class name
     * and 1 closing bracket.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("SectionInfoModel").append(')')
    }

    @Volatile
    private var constructorRef: Constructor<SectionInfoModel>? = null

    override fun fromJson(reader: JsonReader): SectionInfoModel {
        var videoUrl: String? = null
        var notAllowStudyTimes: List<DateRange>? = null
        var suspendTimeList: List<Int>? = null
        // Int locals start at 0 rather than null; when their key is absent, the set mask bit makes
        // the constructor use the model default instead, so a missing showProgressBar becomes 1,
        // not 0.
        var recordVideoDuration: Int? = 0
        var recordVideoPoints: List<Int>? = null
        var showProgressBar: Int? = 0
        var faceVerifyLimitTime: Int? = 0
        var takeTimeList: List<Int>? = null
        var questionTimeList: List<Int>? = null
        // Every bit starts set; bit i is cleared once the key at options index i has been read, so
        // a bit still set at the end means use the default for that parameter.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys not listed in options are skipped together with their value, so extra
                    // fields do not make parsing fail.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null is rejected rather than treated as absent, even though
                    // the property has a default.
                    videoUrl = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "videoUrl",
                            "video",
                            reader
                        )
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    // A repeated key overwrites the earlier value; clearing its bit again changes
                    // nothing.
                    notAllowStudyTimes = listOfDateRangeAdapter.fromJson(reader)
                    if (notAllowStudyTimes == null) {
                        throw Util.unexpectedNull(
                            "notAllowStudyTimes", "inValidTimeSlot", reader
                        )
                    } else {
                        mask0 = mask0 and 2.inv()
                    }

                }
                2 -> {
                    suspendTimeList = listOfIntAdapter.fromJson(reader)
                    if (suspendTimeList == null) {
                        throw Util.unexpectedNull(
                            "suspendTimeList", "suspendTimeList", reader
                        )
                    } else {
                        mask0 = mask0 and 4.inv()
                    }

                }
                3 -> {
                    recordVideoDuration = intAdapter.fromJson(reader)
                    if (recordVideoDuration == null) {
                        throw Util.unexpectedNull(
                            "recordVideoDuration", "screenRecordDuration", reader
                        )
                    } else {
                        mask0 = mask0 and 8.inv()
                    }

                }
                4 -> {
                    recordVideoPoints = listOfIntAdapter.fromJson(reader)
                    if (recordVideoPoints == null) {
                        throw Util.unexpectedNull(
                            "recordVideoPoints", "screenRecordTimeList", reader
                        )
                    } else {
                        mask0 = mask0 and 16.inv()
                    }

                }
                5 -> {
                    showProgressBar = intAdapter.fromJson(reader)
                    if (showProgressBar == null) {
                        throw Util.unexpectedNull(
                            "showProgressBar", "showProgressBar", reader
                        )
                    } else {
                        mask0 = mask0 and 32.inv()
                    }

                }
                6 -> {
                    faceVerifyLimitTime = intAdapter.fromJson(reader)
                    if (faceVerifyLimitTime == null) {
                        throw Util.unexpectedNull(
                            "faceVerifyLimitTime", "faceVerifyLimitTime", reader
                        )
                    } else {
                        mask0 = mask0 and 64.inv()
                    }

                }
                7 -> {
                    takeTimeList = listOfIntAdapter.fromJson(reader)
                    if (takeTimeList == null) {
                        throw Util.unexpectedNull(
                            "timeList", "takeTimeList", reader
                        )
                    } else {
                        mask0 = mask0 and 128.inv()
                    }

                }
                8 -> {
                    questionTimeList = listOfIntAdapter.fromJson(reader)
                    if (questionTimeList == null) {
                        throw Util.unexpectedNull(
                            "questionTimeList", "questionTimeList", reader
                        )
                    } else {
                        mask0 = mask0 and 256.inv()
                    }

                }
            }
        }
        reader.endObject()
        // All nine low bits cleared means every key was present: -1 with bits 0 to 8 cleared is
        // 0xFFFFFE00, so the values go straight to the primary constructor and the !! checks
        // cannot fail.
        return if (mask0 == 0xfffffe00.toInt()) {
            SectionInfoModel(
                videoUrl!!,
                notAllowStudyTimes!!,
                suspendTimeList!!,
                recordVideoDuration!!,
                recordVideoPoints!!,
                showProgressBar!!,
                faceVerifyLimitTime!!,
                takeTimeList!!,
                questionTimeList!!
            )
        } else {
            // Example: an object with only video gives mask0 = 0xFFFFFFFE, with bits 1 to 8 still
            // set, so the constructor below fills the other eight properties from their declared
            // defaults.
            var localConstructor = this.constructorRef
            if (localConstructor == null) {
                // The nine property types in declaration order, followed by an int mask and the
                // marker type, form the shape of Kotlin's synthetic default-argument constructor;
                // any change to the model's properties needs the same change here.
                localConstructor = SectionInfoModel::class.java.getDeclaredConstructor(
                    String::class.java,
                    List::class.java,
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    List::class.java,
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                this.constructorRef = localConstructor
            }
            // Locals for absent keys go in as null or 0 but are ignored because their mask bit is
            // set; the trailing null fills the marker parameter.
            localConstructor!!.newInstance(
                videoUrl,
                notAllowStudyTimes,
                suspendTimeList,
                recordVideoDuration,
                recordVideoPoints,
                showProgressBar,
                faceVerifyLimitTime,
                takeTimeList,
                questionTimeList,
                mask0,
                null
            )
        }
    }


    override fun toJson(writer: JsonWriter, value_: SectionInfoModel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written, defaults included, under the same names fromJson reads, so
        // reading this output back takes the all-present path.
        writer.beginObject()
        writer.name("video")
        stringAdapter.toJson(writer, value_.videoUrl)
        writer.name("inValidTimeSlot")
        listOfDateRangeAdapter.toJson(writer, value_.notAllowStudyTimes)
        writer.name("suspendTimeList")
        listOfIntAdapter.toJson(writer, value_.suspendTimeList)
        writer.name("screenRecordDuration")
        intAdapter.toJson(writer, value_.recordVideoDuration)
        writer.name("screenRecordTimeList")
        listOfIntAdapter.toJson(writer, value_.recordVideoPoints)
        writer.name("showProgressBar")
        intAdapter.toJson(writer, value_.showProgressBar)
        writer.name("faceVerifyLimitTime")
        intAdapter.toJson(writer, value_.faceVerifyLimitTime)
        writer.name("takeTimeList")
        // timeList goes out under takeTimeList, the key that options index 7 reads back into it.
        listOfIntAdapter.toJson(writer, value_.timeList)
        writer.name("questionTimeList")
        listOfIntAdapter.toJson(writer, value_.questionTimeList)
        writer.endObject()
    }

}
