/*
 * Fetches the papers of one type together with the user's exam records. It parses the papers with
 * Gson and the records with a Moshi adapter, then hands both lists to one callback.
 */
package com.ixdalio.rx.network.questionbank

import com.google.gson.reflect.TypeToken
import com.ixdalio.rx.network.Network
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * The server's exam paper calls.
 */
object ApiPaper {

    /**
     * The parameterized List type lets Moshi read each element with ExamRecord's own adapter.
     */
    private val records = Moshi.Builder().build()
        .adapter<List<ExamRecord>>(Types.newParameterizedType(List::class.java, ExamRecord::class.java))

    /** The papers of [type], with the user's exam records (read by ExamRecord's JSON adapter). */
    fun list(
        loginName: String,
        type: PaperType,
        onSuccess: (List<PaperModel>, List<ExamRecord>) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        Network.post("paper/list", mapOf("loginName" to loginName, "type" to type.value), { json ->
            val data = json.getAsJsonObject("data")
            val papers: List<PaperModel> = Network.gson.fromJson(data.get("papers"), object : TypeToken<List<PaperModel>>() {}.type)
            // An absent or null "records" becomes the text "null", which the adapter reads as
            // null, so this falls back to an empty list.
            Pair(papers, records.fromJson(data.get("records").toString()) ?: emptyList())
        }, { onSuccess(it.first, it.second) }, onFailure, { onFailure(-1, it) })
    }
}
