/*
 * Holds one engine shared by all callers and fills it with compiled rules on a single daemon
 * thread once init is called. Until that load succeeds, every check lets requests through. Checks
 * read a runtime config that can be swapped at any time. They apply its enabled switch and site
 * whitelist before consulting the engine.
 */
package com.renviro.app.adblock

import android.app.Application
import android.net.Uri
import android.util.Log

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * 单例入口：持有 [DefaultAdBlockEngine]，在子线程异步加载规则。
 */
object AdBlockManager {

    private const val TAG = "AdBlock"
    private val engineInternal = DefaultAdBlockEngine()
    /**
     * Set only after the rules compile. A failed load clears both the rules and this flag, so
     * checks keep returning false.
     */
    private val ready = AtomicBoolean(false)
    /**
     * Defaults to enabled with no whitelisted sites until updateRuntime replaces it.
     */
    private val runtimeRef = AtomicReference(
        AdBlockRuntimeConfig(
            adBlockEnabled = true,
            siteWhitelist = emptySet()
        )
    )

    private val initExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "adblock-init").apply { isDaemon = true }
    }

    val engine: AdBlockEngine get() = engineInternal

    /**
     * 实际读规则与编译在后台线程执行。
     */
    fun init(app: Application) {
        // Calling init twice queues a second load on the same single thread, and the later result
        // overwrites the earlier one.
        initExecutor.execute {
            try {
                val provider = AssetRuleProvider(app)
                val raw = provider.loadEasyListText()
                val compiled = EasyListRuleCompiler.compile(raw)
                engineInternal.setCompiledRules(compiled)
                ready.set(true)
                Log.i(TAG, "规则已加载并编译完成，文本约 ${raw.length} 字符")
            } catch (e: Exception) {
                Log.e(TAG, "规则加载失败，广告拦截将不可用", e)
                engineInternal.setCompiledRules(null)
                ready.set(false)
            }
        }
    }

    fun updateRuntime(config: AdBlockRuntimeConfig) {
        runtimeRef.set(config)
    }

    fun shouldInterceptAndBlock(
        requestUrl: String,
        documentUrl: String?,
        isMainFrame: Boolean,
        requestHeaders: Map<String, String>?
    ): Boolean {
        val runtime = runtimeRef.get()
        if (!runtime.adBlockEnabled) return false
        if (!ready.get()) return false

        // The whitelist is checked against the host of the page, not the host of the request. A
        // null document URL passes a null host to the check.
        val docHost = documentUrl?.let { Uri.parse(it).host }
        if (SiteWhitelistStore.isDocumentSiteWhitelisted(docHost, runtime.siteWhitelist)) {
            Log.d(TAG, "站点白名单放行: documentHost=$docHost request=$requestUrl")
            return false
        }

        val blocked = engineInternal.shouldBlock(requestUrl, documentUrl, isMainFrame, requestHeaders)
        if (blocked) {
            Log.d(TAG, "拦截命中: $requestUrl")
        }
        return blocked
    }
}
