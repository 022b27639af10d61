package com.renviro.app.adblock

/**
 * 规则匹配核心边界。
 */
interface AdBlockEngine {
    /**
     * Returns true when the request at requestUrl should be blocked.
     */
    fun shouldBlock(
        requestUrl: String,
        documentUrl: String?,
        isMainFrame: Boolean,
        requestHeaders: Map<String, String>?
    ): Boolean
}
