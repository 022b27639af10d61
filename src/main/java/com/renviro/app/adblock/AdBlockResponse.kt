/*
 * Builds a 200 response with an empty body, so a blocked request completes with no content instead
 * of failing.
 */
package com.renviro.app.adblock

import android.webkit.WebResourceResponse

import java.io.ByteArrayInputStream

object AdBlockResponse {

    /**
     * 对被拦截的请求返回空字节流响应。
     */
    fun emptyBlocked(): WebResourceResponse =
        WebResourceResponse(
            "application/octet-stream",
            "utf-8",
            200,
            "OK",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0))
        )
}
