/*
 * Turns the device's locale list into an Accept-Language value. Locales are ranked by their order
 * in the list, and the value falls back to en-US when no usable locale remains.
 */
package com.renviro.app.web

import android.content.Context
import android.os.LocaleList

import java.util.Locale

import kotlin.math.min

/**
 * Builds Accept-Language header values from the device locale list.
 *
 * Example: `zh-CN,zh;q=0.9,en-US;q=0.8,en;q=0.7`
 */
object HttpLanguageHeaders {
    const val ACCEPT_LANGUAGE = "Accept-Language"

    private const val MAX_LOCALES = 8
    private const val DEFAULT_HEADER = "en-US,en;q=0.9"
    private const val Q_DECAY = 0.1

    /** Headers for document requests. */
    fun documentHeaders(context: Context): Map<String, String> =
        mapOf(ACCEPT_LANGUAGE to acceptLanguageValue(context))

    fun acceptLanguageValue(context: Context): String {
        val locales = context.resources.configuration.locales
        return acceptLanguageValueFromLocales(locales)
    }

    fun acceptLanguageValueFromLocales(locales: LocaleList): String {
        val size = locales.size()
        if (size == 0) return DEFAULT_HEADER

        val parts = ArrayList<String>(min(size, MAX_LOCALES))
        var rank = 0
        for (i in 0 until size) {
            if (rank >= MAX_LOCALES) break
            val tag = locales[i].toLanguageTag()
            // Blank and undetermined tags are skipped without using up a rank, so the next valid
            // locale takes their q value.
            if (tag.isBlank() || tag.equals("und", ignoreCase = true)) continue
            if (rank == 0) {
                parts.add(tag)
            } else {
                // The first locale has no q, and each later rank drops by 0.1: rank 1 gives 0.9
                // and rank 3 gives 0.7. MAX_LOCALES stops at rank 7, which gives 0.3.
                val q = (1.0 - rank * Q_DECAY).coerceIn(0.1, 0.9)
                parts.add("$tag;q=${formatQ(q)}")
            }
            rank++
        }

        return parts.joinToString(",").ifEmpty { DEFAULT_HEADER }
    }

    private fun formatQ(q: Double): String {
        val s = String.format(Locale.US, "%.1f", q)
        return s.trimEnd('0').trimEnd('.').ifEmpty { "0.1" }
    }
}
