/*
 * Mutable per-tab state; the default id is a random UUID string, which the session uses for
 * lookups by id.
 */
package com.renviro.app.core

import android.graphics.Bitmap
import java.util.UUID

data class BrowserTab(
    /** 标签唯一标识，默认随机生成 */
    val id: String = UUID.randomUUID().toString(),
    var url: String,
    var title: String,
    var isLoading: Boolean = false,
    /** 页面图标 */
    var favicon: Bitmap? = null,
)
