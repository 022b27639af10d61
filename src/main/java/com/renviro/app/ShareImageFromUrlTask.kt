/*
 * Downloads the image at the URL into an images folder under the app cache, naming it by the
 * current time and an extension taken from the response content type. It then hands the file and a
 * MIME type to the activity's share method on the main thread. The request carries the WebView's
 * cookies and an Accept-Language header. Any failure, including one thrown by the share call, is
 * reported through the activity on the main thread.
 */
package com.renviro.app

import android.webkit.CookieManager

import com.renviro.app.web.HttpLanguageHeaders

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 下载图片到缓存目录，并在主线程分享该临时文件。
 */
class ShareImageFromUrlTask(private val url: String, private val activity: MainActivity) {

    suspend fun run(scope: CoroutineScope) {
        scope.runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.instanceFollowRedirects = true
                conn.connectTimeout = 30_000
                conn.readTimeout = 60_000
                // Sends the cookies the WebView holds for this URL, so the download uses the same
                // session as the page.
                CookieManager.getInstance().getCookie(url)?.let { conn.setRequestProperty("Cookie", it) }
                conn.setRequestProperty(
                    HttpLanguageHeaders.ACCEPT_LANGUAGE,
                    HttpLanguageHeaders.acceptLanguageValue(activity.applicationContext)
                )
                conn.connect()
                // Anything after ';' is dropped, so "image/png; q=1" becomes "image/png". A
                // missing content type falls back to JPEG.
                val ct = conn.contentType?.substringBefore(';')?.trim() ?: "image/jpeg"
                val ext = when {
                    ct.contains("png", true) -> "png"
                    ct.contains("webp", true) -> "webp"
                    ct.contains("gif", true) -> "gif"
                    ct.contains("svg", true) -> "svg"
                    else -> "jpg"
                }
                val dir = File(activity.cacheDir, "images").apply { mkdirs() }
                val out = File(dir, "share_${System.currentTimeMillis()}.$ext")
                conn.inputStream.use { input ->
                    out.outputStream().use { input.copyTo(it) }
                }
                // A non-image type such as "application/octet-stream" maps to "jpg" above, so it
                // is replaced here by "image/jpg".
                val mime = if (ct.startsWith("image/")) ct else "image/$ext"
                withContext(Dispatchers.Main) { activity.shareImage(out, mime) }
            } finally {
                // Runs whether the download and share succeed or throw.
                conn.disconnect()
            }
        }.onFailure {
            withContext(Dispatchers.Main) {
                activity.showShareError(it)
            }
        }
    }
}
