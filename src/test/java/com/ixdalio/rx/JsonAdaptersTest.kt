/*
 * Checks the generated Moshi adapters for ExamRecord and SectionInfoModel. Keys absent from the
 * JSON take the constructor defaults, and unknown keys such as "extra" are skipped. An explicit
 * null for a non-null property throws JsonDataException instead of falling back to a default.
 */
package com.ixdalio.rx

import com.ixdalio.rx.network.course.SectionInfoModel
import com.ixdalio.rx.network.course.SectionInfoModelJsonAdapter
import com.ixdalio.rx.network.questionbank.ExamRecord
import com.ixdalio.rx.network.questionbank.ExamRecordJsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonAdaptersTest {

    private val moshi = Moshi.Builder().build()

    @Test
    fun examRecordFillsDefaultsForMissingKeys() {
        val adapter = ExamRecordJsonAdapter(moshi)
        assertEquals(ExamRecord(id = "e1", score = 90), adapter.fromJson("{\"id\":\"e1\",\"score\":90}"))
        // Positional arguments follow the JSON keys in order: begin time 1, end time 2, paper "p",
        // id "e2", score 60.
        assertEquals(
            ExamRecord(1L, 2L, "p", "e2", 60),
            adapter.fromJson("{\"examBeginTime\":1,\"examEndTime\":2,\"examPaperId\":\"p\",\"id\":\"e2\",\"score\":60,\"extra\":true}")
        )
        assertThrows(JsonDataException::class.java) { adapter.fromJson("{\"id\":null}") }
    }

    @Test
    fun sectionInfoFillsDefaultsForMissingKeys() {
        val adapter = SectionInfoModelJsonAdapter(moshi)
        val model = adapter.fromJson("{\"video\":\"v.mp4\",\"takeTimeList\":[10,20]}")!!
        // JSON "video" and "takeTimeList" land in videoUrl and timeList, so the adapter maps JSON
        // names that differ from the property names.
        assertEquals(SectionInfoModel(videoUrl = "v.mp4", timeList = listOf(10, 20)), model)
        assertEquals(1, model.showProgressBar)
        assertEquals(1, model.faceVerifyLimitTime)
        assertThrows(JsonDataException::class.java) { adapter.fromJson("{\"showProgressBar\":null}") }
    }
}
