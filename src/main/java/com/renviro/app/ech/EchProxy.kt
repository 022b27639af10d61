/*
 * Routes WebView and helper requests through a local plain-HTTP proxy: each request becomes an
 * HttpURLConnection to the loopback port, with the target's encoded path and query in the URL and
 * its host (plus any non-default port) in the Host header. intercept decides which WebView
 * requests qualify, fetchThroughProxyWithRetries retries only refused or timed-out connections,
 * and fetchThroughProxy copies filtered headers both ways and returns a body stream whose close
 * disconnects the connection. Failures that escape the retries become a 502 HTML page.
 */
package com.renviro.app.ech

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.renviro.app.web.HttpLanguageHeaders
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.StandardCharsets

/**
 * 将 WebView 的 http/https 请求转发到本机 ECH 代理（GET/HEAD）。
 *
 * 转发实现：经 HttpURLConnection 访问 http://127.0.0.1:PROXY_PORT，原目标的路径与查询串放在 URL 中，
 * 目标主机放在 Host 头中。
 *
 * HTTP 语言：不透传 WebView 里的 `Accept-Language`；在代理侧根据 App 内语言设置显式覆盖。
 */
object EchProxy {
    private const val TAG = "EchProxy"

    /** 本机 ECH 代理监听端口。 */
    const val PROXY_PORT = 20264
    const val PROXY_HOST = "127.0.0.1"

    /**
     * Entries are lowercase because fetchThroughProxy lowercases each request header name before
     * this lookup; matching headers are not copied onto the proxy connection.
     */
    private val hopByHop = setOf(
        "connection",
        "proxy-connection",
        "keep-alive",
        "transfer-encoding",
        "upgrade",
        "te",
        "trailer",
        "proxy-authenticate",
        "proxy-authorization",
    )

    /**
     * 若应由代理转发则返回 Response；否则返回 null 交给 WebView 默认加载。
     */
    fun intercept(request: WebResourceRequest?, context: Context?): WebResourceResponse? {
        // A null request, a null URL, or a scheme other than http/https (for example data: or
        // file:) returns null, so WebView loads it itself.
        val req = request ?: return null
        val url = req.url ?: return null
        val scheme = url.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null

        // Uppercasing lets a lowercase "get" or "head" still qualify.
        val method = req.method.uppercase()
        if (method != "GET" && method != "HEAD") {
            // WebResourceRequest 无法读取请求体，非 GET/HEAD 不代理，由 WebView 直连。
            Log.w(TAG, "暂不拦截 $method（无请求体 API），将直连: $url")
            return null
        }

        // Catching Throwable means any failure left after the retries is shown to WebView as a 502
        // page carrying the exception message, not thrown into the caller.
        return try {
            fetchThroughProxyWithRetries(req, url, method, context)
        } catch (e: Throwable) {
            Log.e(TAG, "转发失败: $url", e)
            errorResponse(502, "Bad Gateway", "ECH 代理错误: ${e.message}")
        }
    }

    /**
     * 经本机代理打开到 https 目标的 GET 连接（尚未发起连接）。
     */
    fun openHttpGetThroughProxy(targetHttpsUrl: String, context: Context?): HttpURLConnection {
        // The URL is trimmed before parsing; a missing scheme or one other than https fails with
        // IllegalArgumentException before any connection is opened.
        val uri = Uri.parse(targetHttpsUrl.trim())
        val scheme = uri.scheme?.lowercase() ?: throw IllegalArgumentException("invalid url")
        require(scheme == "https") { "ECH 代理仅支持 https 目标 URL: $targetHttpsUrl" }

        val pathAndQuery = buildPathAndQuery(uri)
        return openHttpUrlConnectionViaProxy(pathAndQuery, uri, "GET").apply {
            // Asks the server for an unencoded body, so callers read plain bytes.
            setRequestProperty("Accept-Encoding", "identity")
            // With a null context, no Accept-Language header is set at all.
            context?.let { c ->
                setRequestProperty(HttpLanguageHeaders.ACCEPT_LANGUAGE, HttpLanguageHeaders.acceptLanguageValue(c))
            }
        }
    }

    /**
     * 经本机代理 GET 并以 UTF-8 读取响应体（连接类错误时最多尝试 6 次）。
     * @param userAgent 传 null 则不设置 User-Agent（保留 HttpURLConnection 默认）。
     */
    fun fetchUtf8GetThroughProxy(
        context: Context?,
        urlString: String,
        accept: String? = null,
        userAgent: String? = null,
    ): String {
        val u = urlString.trim()
        require(u.startsWith("https://", ignoreCase = true)) { "ECH 代理仅支持 https URL" }
        var last: Exception? = null
        // Attempts are numbered 0 to 5; openHttpGetThroughProxy trims the URL itself, so passing
        // the untrimmed urlString matches the check on u.
        repeat(6) { attempt ->
            try {
                val conn = openHttpGetThroughProxy(urlString, context)
                try {
                    if (accept != null) {
                        conn.setRequestProperty("Accept", accept)
                    }
                    if (userAgent != null) {
                        conn.setRequestProperty("User-Agent", userAgent)
                    }
                    // Reading responseCode sends the request, so Accept and User-Agent must be set
                    // before it.
                    val code = conn.responseCode
                    // The body is returned as text for every status, so a caller gets an error
                    // page as a string and never sees the code.
                    val stream = if (code in 200..299) {
                        conn.inputStream
                    } else {
                        conn.errorStream ?: conn.inputStream
                    }
                    // repeat is inline, so this return leaves fetchUtf8GetThroughProxy directly on
                    // the first successful read.
                    return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { r ->
                        r.readText()
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                last = e
                // 仅对连接被拒、超时类错误重试
                val retryable = e is ConnectException || e is SocketTimeoutException ||
                    e.message?.contains("ECONNREFUSED", ignoreCase = true) == true
                if (!retryable || attempt >= 5) {
                    throw e
                }
                // Backoff grows linearly: 150, 300, 450, 600 and 750 ms after attempts 0 to 4,
                // which adds up to 2.25 s before the sixth failure is rethrown.
                Thread.sleep(150L * (attempt + 1))
            }
        }
        throw last ?: IllegalStateException("retry exhausted")
    }

    /**
     * Uses the same six-attempt policy and backoff as fetchUtf8GetThroughProxy, sleeping on the
     * calling thread between attempts.
     */
    private fun fetchThroughProxyWithRetries(
        request: WebResourceRequest,
        uri: Uri,
        method: String,
        context: Context?,
    ): WebResourceResponse {
        var last: Exception? = null
        repeat(6) { attempt ->
            try {
                return fetchThroughProxy(request, uri, method, context)
            } catch (e: Exception) {
                last = e
                // 仅对连接被拒、超时类错误重试
                val retryable = e is ConnectException || e is SocketTimeoutException ||
                    e.message?.contains("ECONNREFUSED", ignoreCase = true) == true
                if (!retryable || attempt >= 5) {
                    throw e
                }
                Thread.sleep(150L * (attempt + 1))
            }
        }
        throw last ?: IllegalStateException("retry exhausted")
    }

    private fun fetchThroughProxy(
        request: WebResourceRequest,
        originalUri: Uri,
        method: String,
        context: Context?,
    ): WebResourceResponse {
        val pathAndQuery = buildPathAndQuery(originalUri)
        val conn = openHttpUrlConnectionViaProxy(pathAndQuery, originalUri, method)

        // 透传请求头，但跳过 Host、Accept-Language 与逐跳头；Accept-Language 按 App 语言设置覆盖。
        request.requestHeaders.forEach { (key, value) ->
            val lk = key.lowercase()
            if (lk == "host") return@forEach
            if (lk == "accept-language") return@forEach
            if (lk !in hopByHop) {
                conn.addRequestProperty(key, value)
            }
        }
        context?.let { ctx ->
            conn.setRequestProperty(HttpLanguageHeaders.ACCEPT_LANGUAGE, HttpLanguageHeaders.acceptLanguageValue(ctx))
        }

        // This call sends the request, so every header must be added before it.
        val code = conn.responseCode
        val reason = conn.responseMessage ?: ""

        // LinkedHashMap keeps the server's header order; a key with several values becomes one
        // comma-joined string, and the null key (the status line) is dropped.
        val respHeaders = LinkedHashMap<String, String>()
        for ((key, values) in conn.headerFields) {
            if (key == null || values.isNullOrEmpty()) continue
            // Transfer-Encoding is dropped because the stream handed to WebView comes from
            // HttpURLConnection, which has already removed chunked framing.
            if (key.equals("Transfer-Encoding", ignoreCase = true)) continue
            respHeaders[key] = values.joinToString(", ")
        }

        // HEAD, 1xx, 204 and 205 have no body; codes of 400 and above use errorStream or an empty
        // stream; everything else, including un-followed 3xx, reads inputStream.
        val body: InputStream = when {
            method == "HEAD" -> ByteArrayInputStream(ByteArray(0))
            code in 100..199 -> ByteArrayInputStream(ByteArray(0))
            code == 204 || code == 205 -> ByteArrayInputStream(ByteArray(0))
            code >= 400 -> conn.errorStream ?: ByteArrayInputStream(ByteArray(0))
            else -> conn.inputStream
        }
        // Even empty bodies are wrapped, so WebView closing the stream is what releases the
        // connection.
        val wrapped = DisconnectOnClose(conn, body)

        val ct = conn.contentType
        // For example, "text/html; charset=ISO-8859-1" yields mime "text/html" with charset
        // "ISO-8859-1".
        val (mime, charset) = parseContentType(ct)
        return WebResourceResponse(mime, charset, code, reason, respHeaders, wrapped)
    }

    private fun buildPathAndQuery(uri: Uri): String {
        val path = uri.encodedPath?.takeIf { it.isNotEmpty() } ?: "/"
        val q = uri.encodedQuery
        return if (q.isNullOrEmpty()) path else "$path?$q"
    }

    private fun hostHeaderForTarget(uri: Uri): String {
        // A URI without a host produces an empty Host header.
        val host = uri.host ?: return ""
        val port = uri.port
        val defPort = if (uri.scheme.equals("https", ignoreCase = true)) 443 else 80
        return if (port == -1 || port == defPort) host else "$host:$port"
    }

    private fun openHttpUrlConnectionViaProxy(
        pathAndQuery: String,
        originalUri: Uri,
        method: String,
    ): HttpURLConnection {
        // 连接本机代理：路径与查询串放在 URL 中，原目标主机放在 Host 头中。
        val base = "http://$PROXY_HOST:$PROXY_PORT$pathAndQuery"
        return (URL(base).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Redirects are not followed, so a 3xx and its Location header reach the caller
            // unchanged.
            instanceFollowRedirects = false
            // A connect or read timeout throws SocketTimeoutException, which the retry loops treat
            // as retryable.
            connectTimeout = 30_000
            readTimeout = 60_000
            useCaches = false
            setRequestProperty("Host", hostHeaderForTarget(originalUri))
        }
    }

    /**
     * A null or blank value gives application/octet-stream with utf-8; with no charset parameter,
     * utf-8 is used; if several appear, the last one wins; surrounding quotes are removed.
     */
    private fun parseContentType(contentType: String?): Pair<String, String> {
        if (contentType.isNullOrBlank()) {
            return "application/octet-stream" to "utf-8"
        }
        val parts = contentType.split(";")
        val mime = parts.first().trim()
        var charset = "utf-8"
        for (p in parts.drop(1)) {
            val s = p.trim()
            if (s.startsWith("charset=", ignoreCase = true)) {
                charset = s.substring("charset=".length).trim().removeSurrounding("\"")
            }
        }
        return mime to charset
    }

    private fun errorResponse(code: Int, reason: String, message: String): WebResourceResponse {
        // The message is escaped so exception text appears as literal text inside the pre element.
        val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/></head><body><pre>${
            escapeHtml(message)
        }</pre></body></html>"
        val bytes = html.toByteArray(StandardCharsets.UTF_8)
        // Content-Length counts the UTF-8 bytes, not the characters.
        val headers = mapOf(
            "Content-Type" to "text/html; charset=utf-8",
            "Content-Length" to bytes.size.toString(),
        )
        return WebResourceResponse(
            "text/html",
            "utf-8",
            code,
            reason,
            headers,
            ByteArrayInputStream(bytes),
        )
    }

    private fun escapeHtml(s: String): String =
        buildString(s.length + 16) {
            for (c in s) {
                when (c) {
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    '&' -> append("&amp;")
                    '"' -> append("&quot;")
                    else -> append(c)
                }
            }
        }

    /**
     * Ties the connection's lifetime to the stream WebView reads, so closing the body frees the
     * HttpURLConnection.
     */
    private class DisconnectOnClose(
        private val conn: HttpURLConnection,
        delegate: InputStream,
    ) : FilterInputStream(delegate) {
        @Volatile
        private var closed = false

        override fun close() {
            // A second close returns at once, so disconnect runs only on the first.
            if (closed) return
            closed = true
            // The finally block still disconnects when closing the underlying stream throws.
            try {
                super.close()
            } finally {
                conn.disconnect()
            }
        }
    }
}
