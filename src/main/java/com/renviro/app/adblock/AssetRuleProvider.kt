/*
 * Reads the whole bundled easylist.txt asset as one UTF-8 string and closes the stream afterwards;
 * a missing asset throws from open.
 */
package com.renviro.app.adblock

import android.content.Context

/**
 * 从 assets/easylist.txt 读取 EasyList 规则文本。
 */
class AssetRuleProvider(private val context: Context) : RuleProvider {

    override fun loadEasyListText(): String {
        context.assets.open(ASSET_PATH).bufferedReader(Charsets.UTF_8).use { reader ->
            return reader.readText()
        }
    }

    companion object {
        const val ASSET_PATH = "easylist.txt"
    }
}
