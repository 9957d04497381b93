/*
 * Reads a server answer into SectionInfoResp. The "data" object becomes its section info through
 * Moshi's SectionInfoModel adapter; "status" and "message" are set on the built object afterwards.
 * A bit mask records whether "data" was seen. If it was, the plain constructor runs. If not, a
 * default-arguments constructor is looked up by reflection and cached, and it fills the
 * parameter's default. toJson writes the same three keys back.
 */
package com.ixdalio.rx.network.course

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Reads and writes [SectionInfoResp]: "data" is the section info, "status" and "message" the
 * envelope of BaseResp. Moshi finds it by name through SectionInfoResp's @JsonClass.
 */
class SectionInfoRespJsonAdapter(moshi: Moshi) : JsonAdapter<SectionInfoResp>() {

    /**
     * The positions here match the when branches below: 0 data, 1 status, 2 message, -1 anything
     * else.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("data", "status", "message")

    private val sectionInfoModelAdapter: JsonAdapter<SectionInfoModel> =
        moshi.adapter(SectionInfoModel::class.java, emptySet(), "sectionInfo")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "status")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "message")

    override fun toString(): String = "GeneratedJsonAdapter(SectionInfoResp)"

    @Volatile
    private var constructorRef: Constructor<SectionInfoResp>? = null

    override fun fromJson(reader: JsonReader): SectionInfoResp {
        var sectionInfo: SectionInfoModel? = null
        var status: Int? = null
        var message: String? = null
        // Bit 0 stays set while "data" is missing, so the constructor uses its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null under any of the three keys throws rather than falling back to a
                // default.
                0 -> {
                    sectionInfo = sectionInfoModelAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("sectionInfo", "data", reader)
                    // Clearing bit 0 turns -1 into 0xfffffffe, the value that says every
                    // constructor parameter was given.
                    mask0 = mask0 and 1.inv()
                }
                1 -> status = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("status", "status", reader)
                2 -> message = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("message", "message", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only "data" is a constructor parameter, so this holds exactly when it was read, which is
        // why the non-null assertion is sound.
        val result = if (mask0 == 0xfffffffe.toInt()) {
            SectionInfoResp(sectionInfo!!)
        } else {
            // The volatile field is read once into a local. Two threads may both look the
            // constructor up; the second lookup only stores an equal constructor.
            var localConstructor = this.constructorRef
            if (localConstructor == null) {
                // Kotlin's default-arguments constructor: the field, the bit mask, then a marker.
                localConstructor = SectionInfoResp::class.java.getDeclaredConstructor(
                    SectionInfoModel::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                this.constructorRef = localConstructor
            }
            // With bit 0 still set, the synthetic constructor ignores the null passed and uses the
            // parameter's declared default.
            localConstructor!!.newInstance(sectionInfo, mask0, null)
        }
        // A missing status or message keeps whatever value the constructed object already holds.
        result.status = status ?: result.status
        result.message = message ?: result.message
        return result
    }

    /**
     * The value must be non-null; data, status and message are written in that order.
     */
    override fun toJson(writer: JsonWriter, value_: SectionInfoResp?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        sectionInfoModelAdapter.toJson(writer, value_.sectionInfo)
        writer.name("status")
        intAdapter.toJson(writer, value_.status)
        writer.name("message")
        stringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
