package com.renviro.app.adblock

/**
 * 广告拦截运行时开关，供拦截回调快速读取（与具体规则加载解耦）。
 */
data class AdBlockRuntimeConfig(
    val adBlockEnabled: Boolean,
    val siteWhitelist: Set<String>
)
