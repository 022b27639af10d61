/*
 * Connects one tab's WebView to the browser session. Requests are filtered through ad blocking and
 * EchProxy, non-web links are handed to ExternalUrlHandler, and page lifecycle events are mirrored
 * into the session's tab. The tab is looked up by tabId in every lifecycle callback, so once the
 * session no longer holds that tab these callbacks stop updating state and stop calling
 * onTabUiUpdate and onHistoryCommit.
 */
package com.renviro.app.web

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.renviro.app.adblock.AdBlockManager
import com.renviro.app.adblock.AdBlockResponse
import com.renviro.app.core.BrowserSession
import com.renviro.app.core.BrowserTab
import com.renviro.app.ech.EchProxy

/**
 * 拦截 WebView 加载、页面生命周期，并把"该 URL 是否被广告屏蔽"决策委托给 [AdBlockManager]。
 *
 * 所有依赖都通过构造函数注入：
 *  - [onTabUiUpdate] 用于通知调用方更新标签页 UI（加载状态、地址等）；
 *  - [onHistoryCommit] 用于在 http(s) 页面加载完成后写入历史记录。
 */
class BrowserWebViewClient(
    private val session: BrowserSession,
    private val tabId: String,
    private val onTabUiUpdate: (postTabId: String, loading: Boolean, committedUrl: String?) -> Unit,
    private val onHistoryCommit: (url: String, title: String?) -> Unit,
) : WebViewClient() {
    private fun tabOrNull(): BrowserTab? = session.findTabById(tabId)

    /**
     * Returns the tab's current URL as the page context for ad-block rules, or null when it is
     * blank or an about: page; for example, about:blank gives null.
     */
    private fun resolveDocumentUrlForIntercept(): String? =
        tabOrNull()?.url?.takeIf { it.isNotBlank() && !it.startsWith("about:", ignoreCase = true) }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        val req = request ?: return super.shouldInterceptRequest(view, "")
        val requestUrl = req.url?.toString() ?: return super.shouldInterceptRequest(view, req)
        // Ad blocking is checked before EchProxy, so a blocked URL gets an empty response and
        // never reaches the proxy. Anything neither blocked nor proxied falls back to the default
        // loading.
        if (AdBlockManager.shouldInterceptAndBlock(
                requestUrl = requestUrl,
                documentUrl = resolveDocumentUrlForIntercept(),
                isMainFrame = req.isForMainFrame,
                requestHeaders = req.requestHeaders,
            )
        ) {
            return AdBlockResponse.emptyBlocked()
        }
        val appCtx = view?.context?.applicationContext
        EchProxy.intercept(req, appCtx)?.let { return it }
        return super.shouldInterceptRequest(view, req)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (view == null || request == null) {
            return false
        }
        // True means ExternalUrlHandler launched or otherwise handled the URL, and the WebView
        // must not load it. A request without a URL is left to the WebView.
        return ExternalUrlHandler.shouldConsumeUrl(view, request.url?.toString() ?: return false)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (view == null || url.isNullOrBlank()) {
            return false
        }
        return ExternalUrlHandler.shouldConsumeUrl(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        val tab = tabOrNull() ?: return
        tab.isLoading = true
        if (url != null) tab.url = url
        if (favicon != null) tab.favicon = favicon
        onTabUiUpdate(tabId, true, url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        val tab = tabOrNull() ?: return
        tab.isLoading = false
        // Prefers the WebView's current URL, then the callback's url, then the URL already stored
        // on the tab. A blank WebView title keeps the previous tab title.
        val committed = view?.url ?: url ?: tab.url
        val title = view?.title?.takeIf { it.isNotBlank() } ?: tab.title
        tab.url = committed
        tab.title = title
        onTabUiUpdate(tabId, false, committed)
        if (committed.startsWith("http://", ignoreCase = true) ||
            committed.startsWith("https://", ignoreCase = true)
        ) {
            // Only http(s) pages are recorded, and a blank title is replaced by the URL itself.
            onHistoryCommit(committed, title.ifBlank { committed })
        }
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        val tab = tabOrNull() ?: return
        onTabUiUpdate(tabId, tab.isLoading, view?.url)
    }
}
