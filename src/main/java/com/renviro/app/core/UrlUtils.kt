/*
 * Turns address-bar text into a URL to load. Explicit http(s) passes through, and other schemes
 * load as typed except a few blocked ones. Any other text becomes either an https address or a
 * search on the chosen engine.
 */
package com.renviro.app.core

import android.net.Uri
import com.renviro.app.data.SearchEngineId
import java.util.Locale

object UrlUtils {

    private val CUSTOM_URI_SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:.+")
    /**
     * Matches host:port forms such as "localhost:8080" or "example.com:443/path", which would
     * otherwise look like a custom scheme.
     */
    private val HOST_WITH_PORT = Regex("^(localhost|[^:/]+\\.[^:/]+):[0-9]+(/.*)?$", RegexOption.IGNORE_CASE)

    /**
     * 将地址栏或 intent 里的字符串转为可 `loadUrl` 的字符串。
     */
    fun normalizeUrlOrSearch(input: String, searchEngine: SearchEngineId): String {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return homePageUrl()
        val lower = trimmed.lowercase(Locale.ROOT)

        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return trimmed
        }

        // 其它 URI 方案原样加载，但 javascript:/data:/blob:/about: 不直接放行
        if (CUSTOM_URI_SCHEME.matches(trimmed) && !HOST_WITH_PORT.matches(trimmed)) {
            // A blocked scheme falls through to the checks below, so typing "about:blank" ends up
            // as a search query.
            val scheme = trimmed.substring(0, trimmed.indexOf(':')).lowercase(Locale.ROOT)
            if (scheme !in setOf("javascript", "data", "blob", "about")) {
                return trimmed
            }
        }

        if (trimmed.any { it.isWhitespace() }) {
            return String.format(searchTemplate(searchEngine), Uri.encode(trimmed))
        }

        if (trimmed.contains('.') || HOST_WITH_PORT.matches(trimmed)) {
            return "https://$trimmed"
        }

        return String.format(searchTemplate(searchEngine), Uri.encode(trimmed))
    }

    /**
     * 新建标签页默认地址（空白页）。
     */
    fun homePageUrl(): String = "about:blank"

    private fun searchTemplate(engine: SearchEngineId): String =
        when (engine) {
            SearchEngineId.GOOGLE -> "https://www.google.com/search?q=%s"
            SearchEngineId.BING -> "https://www.bing.com/search?q=%s"
            SearchEngineId.DUCKDUCKGO -> "https://duckduckgo.com/?q=%s"
        }
}
