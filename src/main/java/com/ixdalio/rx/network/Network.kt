package com.ixdalio.rx.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixdalio.qx.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * The app's one way to its server. Every call is a form POST of the default arguments and the
 * call's own values to `<server>/<path>`; the answer is `{"status", "message", "data"}`. Status 0
 * reaches onSuccess, any other status onFailure, a transport or parse fault onError; always on
 * the main thread.
 */
object Network {

    @JvmField
    var networkConfig = NetworkConfig()

    @JvmStatic
    fun getNetworkConfig(): NetworkConfig = networkConfig

    /** The H5 pages' base address, derived from the server address. */
    @JvmField
    var h5Url: String = ""

    @JvmStatic
    fun getH5Url(): String = h5Url

    /** The server's base address, ending with "/", from the `server_url` setting. */
    var serverUrl: String = ""

    val gson = Gson()

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val mainHandler = Handler(Looper.getMainLooper())

    fun init(context: Context) {
        serverUrl = context.getString(R.string.server_url)
        h5Url = serverUrl + "h5/"
    }

    class NetworkConfig {
        private var defaultArgs: () -> Map<String, String> = { emptyMap() }

        /** The arguments sent with every call; read anew for each call. */
        fun setDefaultArgs(args: () -> Map<String, String>) {
            defaultArgs = args
        }

        fun getDefaultArgs(): Map<String, String> = defaultArgs()
    }

    interface OnResponseBaseListener {
        fun onSuccess()
        fun onFailure(status: Int, message: String)
        fun onError(message: String)
    }

    interface OnResponseStringListener {
        fun onSuccess(result: String)
        fun onFailure(status: Int, message: String)
        fun onError(message: String)
    }

    interface OnResponseModelListener<T> {
        fun onSuccess(model: T?)
        fun onFailure(status: Int, message: String)
        fun onError(message: String)
    }

    interface OnResponseListListener<T> {
        fun onSuccess(result: List<T>?)
        fun onFailure(status: Int, message: String)
        fun onError(message: String)
    }

    /**
     * Sends one call and hands the parsed answer to [onSuccess] on the main thread; [parse] runs on
     * the caller's thread of the answer, so a parse fault reaches [onError].
     */
    fun <R> post(
        path: String,
        params: Map<String, Any?>,
        parse: (JsonObject) -> R,
        onSuccess: (R) -> Unit,
        onFailure: (Int, String) -> Unit,
        onError: (String) -> Unit
    ) {
        val form = FormBody.Builder()
        val all = LinkedHashMap<String, Any?>(networkConfig.getDefaultArgs())
        all.putAll(params)
        for ((key, value) in all) {
            if (value != null) form.add(key, value.toString())
        }
        send(path, form.build(), parse, onSuccess, onFailure, onError)
    }

    /**
     * As [post], sent as a multipart form: the default arguments and [params] as values, each of
     * [files] (field name to file) as a file part.
     */
    fun <R> postMultipart(
        path: String,
        params: Map<String, Any?>,
        files: Map<String, File>,
        parse: (JsonObject) -> R,
        onSuccess: (R) -> Unit,
        onFailure: (Int, String) -> Unit,
        onError: (String) -> Unit
    ) {
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
        val all = LinkedHashMap<String, Any?>(networkConfig.getDefaultArgs())
        all.putAll(params)
        for ((key, value) in all) {
            if (value != null) form.addFormDataPart(key, value.toString())
        }
        for ((key, file) in files) {
            form.addFormDataPart(key, file.name, file.asRequestBody("application/octet-stream".toMediaType()))
        }
        send(path, form.build(), parse, onSuccess, onFailure, onError)
    }

    /** Uploads [files] and answers `data` as text (see [postString]). */
    fun postFiles(path: String, params: Map<String, Any?>, files: Map<String, File>, listener: OnResponseStringListener) {
        postMultipart(path, params, files, ::dataText, { listener.onSuccess(it) }, listener::onFailure, listener::onError)
    }

    /** Uploads [files] and answers the `data` member, parsed as [type]. */
    fun <T> postFilesModel(path: String, params: Map<String, Any?>, files: Map<String, File>, type: Type, listener: OnResponseModelListener<T>) {
        postMultipart(path, params, files, { json -> data(json)?.let { gson.fromJson<T>(it, type) } },
            { listener.onSuccess(it) }, listener::onFailure, listener::onError)
    }

    private fun <R> send(
        path: String,
        body: RequestBody,
        parse: (JsonObject) -> R,
        onSuccess: (R) -> Unit,
        onFailure: (Int, String) -> Unit,
        onError: (String) -> Unit
    ) {
        val request = Request.Builder().url(serverUrl + path).post(body).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { onError(e.message ?: e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                val outcome: () -> Unit = try {
                    val body = response.use { it.body?.string() ?: "" }
                    val json = JsonParser.parseString(body).asJsonObject
                    val status = json.get("status")?.asInt ?: -1
                    if (status == 0) {
                        val result = parse(json)
                        ({ onSuccess(result) })
                    } else {
                        val message = json.get("message")?.takeIf { !it.isJsonNull }?.asString ?: ""
                        ({ onFailure(status, message) })
                    }
                } catch (e: Exception) {
                    ({ onError(e.message ?: e.toString()) })
                }
                mainHandler.post(outcome)
            }
        })
    }

    /** Answers the `data` member, parsed as [type]. */
    fun <T> postModel(path: String, params: Map<String, Any?>, type: Type, listener: OnResponseModelListener<T>) {
        post(path, params, { json -> data(json)?.let { gson.fromJson<T>(it, type) } },
            { listener.onSuccess(it) }, listener::onFailure, listener::onError)
    }

    /** Answers the whole body, parsed as [type] (models that extend [BaseResp]). */
    fun <T> postWhole(path: String, params: Map<String, Any?>, type: Type, listener: OnResponseModelListener<T>) {
        post(path, params, { json -> gson.fromJson<T>(json, type) },
            { listener.onSuccess(it) }, listener::onFailure, listener::onError)
    }

    fun postBase(path: String, params: Map<String, Any?>, listener: OnResponseBaseListener) {
        post(path, params, { }, { listener.onSuccess() }, listener::onFailure, listener::onError)
    }

    /** Answers `data` as text: a JSON string as it is, anything else as JSON, none as "". */
    fun postString(path: String, params: Map<String, Any?>, listener: OnResponseStringListener) {
        post(path, params, ::dataText, { listener.onSuccess(it) }, listener::onFailure, listener::onError)
    }

    private fun dataText(json: JsonObject): String {
        val data = data(json)
        return when {
            data == null -> ""
            data.isJsonPrimitive -> data.asString
            else -> data.toString()
        }
    }

    /** Answers the list under [key] of `data` (or `data` itself when [key] is null). */
    fun <T> postList(path: String, params: Map<String, Any?>, key: String?, listType: Type, listener: OnResponseListListener<T>) {
        post(path, params, { json ->
            val data = data(json)
            val list = if (key == null || data == null || !data.isJsonObject) data else data.asJsonObject.get(key)
            list?.takeIf { !it.isJsonNull }?.let { gson.fromJson<List<T>>(it, listType) }
        }, { listener.onSuccess(it) }, listener::onFailure, listener::onError)
    }

    private fun data(json: JsonObject): JsonElement? = json.get("data")?.takeIf { !it.isJsonNull }
}
