/*
 * Parses and writes a set of lowercase site domains and checks whether a page host falls under one
 * of them; text written by serialize reads back the same through parseStored.
 */
package com.renviro.app.adblock

/**
 * 按文档站点（浏览器地址栏主机）维护的白名单：解析、序列化与匹配。
 */
object SiteWhitelistStore {

    fun parseStored(raw: String?): Set<String> {
        if (raw.isNullOrBlank()) return emptySet()
        // Any comma, semicolon, newline, tab or space separates entries, so "a.com; b.com" yields
        // {a.com, b.com}.
        return raw.split(',', ';', '\n', '\t', ' ')
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    fun serialize(domains: Set<String>): String =
        domains.map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .sorted()
            .joinToString("\n")

    /**
     * 文档主机是否在白名单内（精确匹配或子域名）。
     */
    fun isDocumentSiteWhitelisted(documentHost: String?, whitelist: Set<String>): Boolean {
        if (documentHost.isNullOrBlank() || whitelist.isEmpty()) return false
        val host = documentHost.lowercase()
        for (domain in whitelist) {
            val d = domain.trim().lowercase()
            if (d.isEmpty()) continue
            // The dot prefix keeps "notexample.com" from matching "example.com", while
            // "m.example.com" matches.
            if (host == d || host.endsWith(".$d")) return true
        }
        return false
    }
}
