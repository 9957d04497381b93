package com.ixdalio.rx.network.course

import com.ixdalio.rx.network.BaseResp
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 *获取课程信息
 */
@JsonClass(generateAdapter = true)
data class SectionInfoResp(@Json(name="data") val sectionInfo: SectionInfoModel = SectionInfoModel()): BaseResp()
