/*
 * Decides blocking by matching a lowercased http or https URL against compiled exception rules
 * first and block rules second. Any exception hit lets the request through. The rules live in an
 * atomic reference that can be swapped or cleared from another thread while checks run. When no
 * rules are set, nothing is blocked.
 */
package com.renviro.app.adblock

import android.net.Uri

import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/**
 * 基于编译后 EasyList 规则的拦截引擎。
 * 匹配优先级：异常规则 > 拦截规则。
 * 站点白名单（documentHost）在 [AdBlockManager] 外层判断。
 */
class DefaultAdBlockEngine : AdBlockEngine {

    private val rulesRef = AtomicReference<EasyListRuleCompiler.CompiledNetworkRules?>(null)

    fun setCompiledRules(rules: EasyListRuleCompiler.CompiledNetworkRules?) {
        rulesRef.set(rules)
    }

    override fun shouldBlock(
        requestUrl: String,
        documentUrl: String?,
        isMainFrame: Boolean,
        requestHeaders: Map<String, String>?
    ): Boolean {
        // Only http and https requests can be blocked; other schemes, and URLs with no scheme or
        // host, always pass.
        val scheme = Uri.parse(requestUrl).scheme?.lowercase(Locale.US) ?: return false
        if (scheme != "http" && scheme != "https") return false

        val compiled = rulesRef.get() ?: return false
        val lower = requestUrl.lowercase(Locale.US)
        val host = Uri.parse(requestUrl).host?.lowercase(Locale.US) ?: return false

        // Within each group, regexes are tried before prefixes and then host domains, and the
        // check stops at the first hit.
        if (matchesException(lower, host, compiled)) return false
        return matchesBlock(lower, host, compiled)
    }

    private fun matchesException(
        urlLower: String,
        host: String,
        rules: EasyListRuleCompiler.CompiledNetworkRules
    ): Boolean {
        for (r in rules.exceptionRegex) if (r.matcher(urlLower).find()) return true
        for (p in rules.exceptionPrefixes) if (urlLower.startsWith(p)) return true
        for (d in rules.exceptionDomains) if (domainMatches(host, d)) return true
        return false
    }

    private fun matchesBlock(
        urlLower: String,
        host: String,
        rules: EasyListRuleCompiler.CompiledNetworkRules
    ): Boolean {
        for (r in rules.blockRegex) if (r.matcher(urlLower).find()) return true
        for (p in rules.blockPrefixes) if (urlLower.startsWith(p)) return true
        for (d in rules.blockDomains) if (domainMatches(host, d)) return true
        return false
    }

    /**
     * Matches the domain itself or any subdomain: rule "ads.com" hits "ads.com" and "x.ads.com"
     * but not "badads.com".
     */
    private fun domainMatches(host: String, domainRule: String): Boolean {
        if (host == domainRule) return true
        return host.endsWith(".$domainRule")
    }
}
