/*
 * Supplies raw EasyList rule text; loading it may throw IOException.
 */
package com.renviro.app.adblock

import java.io.IOException

/**
 * EasyList 规则文本的来源。
 */
interface RuleProvider {
    @Throws(IOException::class)
    fun loadEasyListText(): String
}
