/*
 * Turns EasyList filter text into network rules in six groups: exception and block host sets,
 * exception and block URL prefix lists, and exception and block case-insensitive regex lists.
 * compile reads the text line by line and passes each line to parseLine. parseLine drops comments,
 * headers, cosmetic and badfilter lines, strips a leading @@ and any $options, and sorts the rest
 * into a Parsed variant. compile then adds each variant to its group. Host parts pass through
 * normalizeDomainRule, and both prefix lists are sorted longest first before they are returned.
 */
package com.renviro.app.adblock

import java.util.Locale
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

/**
 * 将 EasyList 文本规则编译为域名集合、URL 前缀列表和正则列表。
 */
object EasyListRuleCompiler {

    /** 正则规则数量上限；超出部分忽略 */
    private const val MAX_REGEX_RULES = 800

    /**
     * Holds the result; the host sets keep first-seen order because compile fills LinkedHashSet
     * instances.
     */
    data class CompiledNetworkRules(
        val exceptionDomains: Set<String>,
        val blockDomains: Set<String>,
        val exceptionPrefixes: List<String>,
        val blockPrefixes: List<String>,
        val exceptionRegex: List<Pattern>,
        val blockRegex: List<Pattern>,
    )

    fun compile(easyListText: String): CompiledNetworkRules {
        val exceptionDomains = LinkedHashSet<String>()
        val blockDomains = LinkedHashSet<String>()
        val exceptionPrefixes = mutableListOf<String>()
        val blockPrefixes = mutableListOf<String>()
        val exceptionRegex = mutableListOf<Pattern>()
        val blockRegex = mutableListOf<Pattern>()
        /**
         * Counts regexes that compiled, across both exception and block rules; once it reaches
         * MAX_REGEX_RULES, every later regex line is skipped.
         */
        var regexBudget = 0

        for (rawLine in easyListText.lineSequence()) {
            val parsed = parseLine(rawLine) ?: continue
            when (parsed) {
                is Parsed.Domain -> {
                    if (parsed.exception) exceptionDomains.add(parsed.domain)
                    else blockDomains.add(parsed.domain)
                }
                is Parsed.Prefix -> {
                    val p = parsed.value
                    if (parsed.exception) exceptionPrefixes.add(p) else blockPrefixes.add(p)
                }
                is Parsed.DualHostPathPrefix -> {
                    // A "||host/path" rule adds two entries to one list, one for each scheme, so a
                    // plain prefix match covers both https and http URLs.
                    if (parsed.exception) {
                        exceptionPrefixes.add(parsed.httpsPrefix)
                        exceptionPrefixes.add(parsed.httpPrefix)
                    } else {
                        blockPrefixes.add(parsed.httpsPrefix)
                        blockPrefixes.add(parsed.httpPrefix)
                    }
                }
                is Parsed.Regex -> {
                    if (regexBudget >= MAX_REGEX_RULES) continue
                    val pattern = try {
                        Pattern.compile(parsed.pattern, Pattern.CASE_INSENSITIVE)
                    } catch (_: PatternSyntaxException) {
                        // An invalid regex body is dropped without error and does not use up any
                        // of the budget.
                        continue
                    }
                    regexBudget++
                    if (parsed.exception) exceptionRegex.add(pattern) else blockRegex.add(pattern)
                }
            }
        }

        // 前缀按长度降序排列，长前缀在前
        if (exceptionPrefixes.size > 1) exceptionPrefixes.sortByDescending { it.length }
        if (blockPrefixes.size > 1) blockPrefixes.sortByDescending { it.length }

        return CompiledNetworkRules(
            exceptionDomains = exceptionDomains,
            blockDomains = blockDomains,
            exceptionPrefixes = exceptionPrefixes,
            blockPrefixes = blockPrefixes,
            exceptionRegex = exceptionRegex,
            blockRegex = blockRegex,
        )
    }

    private sealed class Parsed {
        data class Domain(val exception: Boolean, val domain: String) : Parsed()
        data class Prefix(val exception: Boolean, val value: String) : Parsed()
        data class DualHostPathPrefix(
            val exception: Boolean,
            val httpsPrefix: String,
            val httpPrefix: String,
        ) : Parsed()
        data class Regex(val exception: Boolean, val pattern: String) : Parsed()
    }

    private fun parseLine(line: String): Parsed? {
        var s = line.trim()
        if (s.isEmpty()) return null
        if (s.startsWith('!')) return null
        if (s.startsWith("[Adblock", ignoreCase = true)) return null
        // Any line that contains one of these element-hiding or script separators is a cosmetic
        // rule, so it yields no network rule.
        if (s.contains("##") || s.contains("#@#") || s.contains("#?#") ||
            s.contains("#%#") || s.contains("#@?#") || s.contains("#\$#")
        ) {
            return null
        }
        if (s.contains("\$badfilter")) return null

        val exception = s.startsWith("@@")
        if (exception) s = s.removePrefix("@@")

        // Everything from the first '$' is treated as options and thrown away, so
        // "||ads.com^$third-party" becomes "||ads.com^"; a line that held only options becomes
        // empty and is dropped.
        val dollar = s.indexOf('$')
        if (dollar >= 0) {
            s = s.substring(0, dollar).trim()
        }
        if (s.isEmpty()) return null

        // The length check rejects "/" and "//"; "/ad[0-9]+/" yields the body "ad[0-9]+", and
        // bodies longer than 512 characters are rejected.
        if (s.startsWith('/') && s.endsWith('/') && s.length > 2) {
            val body = s.substring(1, s.length - 1)
            if (body.length > 512) return null
            return Parsed.Regex(exception, body)
        }

        if (s.startsWith("||")) {
            val rest = s.removePrefix("||").trimEnd('^').trim()
            if (rest.isEmpty()) return null
            val firstSlash = rest.indexOf('/')
            return if (firstSlash < 0) {
                val host = normalizeDomainRule(rest) ?: return null
                Parsed.Domain(exception, host)
            } else {
                val host = rest.substring(0, firstSlash)
                val path = rest.substring(firstSlash)
                val h = normalizeDomainRule(host) ?: return null
                val https = "https://$h$path".lowercase(Locale.ROOT)
                val http = "http://$h$path".lowercase(Locale.ROOT)
                Parsed.DualHostPathPrefix(exception, https, http)
            }
        }

        // Anything after a single '|' is kept, lowercased, as a literal prefix, with any wildcards
        // left as they are.
        if (s.startsWith('|')) {
            val rest = s.substring(1).lowercase(Locale.ROOT)
            if (rest.isEmpty()) return null
            return Parsed.Prefix(exception, rest)
        }

        // A bare rule of 3 to 200 characters with no '*' or '/' is taken as a host only if
        // normalizeDomainRule accepts it; every other form returns null.
        if (s.length in 3..200 && !s.contains('*') && !s.contains('/')) {
            val domain = normalizeDomainRule(s) ?: return null
            return Parsed.Domain(exception, domain)
        }

        return null
    }

    /**
     * After lowercasing, it accepts only letters, digits, dots and hyphens; isLetterOrDigit also
     * passes non-ASCII letters. One leading dot is removed, so ".Example.com" becomes
     * "example.com".
     */
    private fun normalizeDomainRule(raw: String): String? {
        var d = raw.lowercase(Locale.ROOT).trim()
        if (d.isEmpty()) return null
        for (c in d) {
            when {
                c.isLetterOrDigit() -> {}
                c == '.' || c == '-' -> {}
                else -> return null
            }
        }
        if (d.startsWith('.')) d = d.substring(1)
        return d
    }
}
