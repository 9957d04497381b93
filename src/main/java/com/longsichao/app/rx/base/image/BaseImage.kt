/*
 * Fetches pictures over HTTP on a two-thread pool, decodes them and sets them on image views back
 * on the main thread, optionally after a placeholder. Each request tags its view with the URL, and
 * a result is dropped when that tag has changed meanwhile, so a reused view keeps only its latest
 * request's picture. It also lets the user pick a gallery image and copies it into the app's cache
 * for use as an avatar.
 */
package com.longsichao.app.rx.base.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.net.Uri
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network
import okhttp3.Request
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Loads pictures by URL into image views, off the main thread.
 */
object BaseImage {

    /**
     * Two worker threads; further loads queue behind them.
     */
    private val executor = Executors.newFixedThreadPool(2)
    /**
     * Results are posted here because views may only be touched on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun showImage(url: String?, imageView: ImageView?) {
        imageView ?: return
        load(url, imageView) { it?.let { bitmap -> imageView.setImageBitmap(bitmap) } }
    }

    fun showImage(url: String?, placeholder: Drawable?, imageView: ImageView?) {
        imageView ?: return
        // The placeholder is set even for a blank URL, in which case load returns without fetching
        // and the placeholder stays.
        imageView.setImageDrawable(placeholder)
        load(url, imageView) { it?.let { bitmap -> imageView.setImageBitmap(bitmap) } }
    }

    /** Shows the placeholder, then the picture; [onLoaded] gets it, or null when it failed. */
    fun showImage(imageView: ImageView?, url: String?, placeholderRes: Int, onLoaded: (Bitmap?) -> Unit) {
        imageView ?: return
        imageView.setImageResource(placeholderRes)
        load(url, imageView) {
            it?.let { bitmap -> imageView.setImageBitmap(bitmap) }
            onLoaded(it)
        }
    }

    /** The user's avatar, or the default one. */
    fun setAvatar(url: String?, imageView: ImageView?) {
        imageView ?: return
        imageView.setImageResource(R.drawable.default_avatar)
        load(url, imageView) { it?.let { bitmap -> imageView.setImageBitmap(bitmap) } }
    }

    /**
     * Lets the user pick a picture from the gallery, copies it into the app's cache and hands
     * [onResult] its file path (an empty list when nothing was picked or it could not be read).
     */
    fun openGalleryForAvatar(context: Context, onResult: (List<Any>) -> Unit) {
        val activity = context as? ComponentActivity ?: return
        var launcher: ActivityResultLauncher<String>? = null
        // A unique key per call keeps repeated picks from clashing; registering on the registry
        // directly, outside the lifecycle, means the launcher must be unregistered by hand, which
        // the callback does first.
        launcher = activity.activityResultRegistry.register("avatar" + System.nanoTime(), ActivityResultContracts.GetContent()) { uri ->
            launcher?.unregister()
            val file = uri?.let { copyToCache(activity, it) }
            onResult(if (file != null) listOf(file.path) else emptyList())
        }
        launcher.launch("image/*")
    }

    private fun copyToCache(context: Context, uri: Uri): File? = try {
        // file: URIs are opened directly, others through the content resolver, which may answer
        // null and so give a null result.
        val input = if (uri.scheme == "file") FileInputStream(uri.path) else context.contentResolver.openInputStream(uri)
        input?.use { stream ->
            File(context.cacheDir, "avatar-" + System.currentTimeMillis() + ".jpg").also { file ->
                file.outputStream().use { stream.copyTo(it) }
            }
        }
    } catch (e: IOException) {
        null
    }

    private fun load(url: String?, imageView: ImageView, done: (Bitmap?) -> Unit) {
        if (url.isNullOrBlank()) return
        // Tagging before the asynchronous fetch is what lets a later request on the same view win
        // over an earlier one.
        imageView.tag = url
        executor.execute {
            val bitmap = try {
                // Relative paths are joined to the server URL without their leading slash, so
                // "/img/a.png" becomes serverUrl + "img/a.png".
                val absolute = if (url.startsWith("http")) url else Network.serverUrl + url.trimStart('/')
                Network.client.newCall(Request.Builder().url(absolute).build()).execute().use { response ->
                    response.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }
                }
            } catch (e: Exception) {
                // Any network or decode fault becomes a null bitmap, which callers treat as a
                // failed load.
                null
            }
            mainHandler.post { if (imageView.tag == url) done(bitmap) }
        }
    }
}
