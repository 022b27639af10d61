/*
 * Decides whether a URL leaving the WebView should be opened by another app instead. Web URLs and
 * in-page schemes return false so the WebView loads them. Other schemes become a view intent,
 * while intent: links are parsed and limited to browsable activities. Failures map to a result: a
 * missing app shows a toast or loads the link's fallback URL, a security denial shows a toast, and
 * any other error returns false.
 */
package com.renviro.app.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.Toast

import com.renviro.app.R

/**
 * 处理 WebView 内拦截的链接：自定义 scheme 与 intent: 链接交给系统打开；http(s) 留在 WebView 内。
 */
object ExternalUrlHandler {
    /**
     * Returns true when the WebView must not load the URL, because it was launched, redirected to
     * a fallback, or answered with a toast.
     */
    fun shouldConsumeUrl(webView: WebView, url: String): Boolean =
        tryLaunch(webView.context, url, webView)

    /** 地址栏/回车：无 [android.webkit.WebResourceRequest] 时的调用 */
    fun tryLaunchFromAddressBar(context: Context, url: String, fallbackWebView: WebView?): Boolean =
        tryLaunch(context, url, fallbackWebView)

    private fun tryLaunch(
        context: Context,
        url: String,
        fallbackWebView: WebView?,
    ): Boolean {
        if (url.isBlank()) return false
        if (url.startsWith("http://", true) || url.startsWith("https://", true)) {
            return false
        }
        if (leaveInWebView(url)) return false

        return try {
            val intent = buildLaunchIntent(url)
            prepareActivityFlags(intent, context)
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            tryIntentFallback(context, fallbackWebView, url)
        } catch (_: SecurityException) {
            toast(context, R.string.external_app_launch_failed)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 留在 WebView 内处理的 scheme（无 scheme 及 javascript/about/file/blob/data），避免误交给系统。 */
    private fun leaveInWebView(url: String): Boolean {
        // An unparsable URL, or one without a scheme such as a relative path, stays in the
        // WebView.
        val scheme = runCatching { Uri.parse(url).scheme?.lowercase() }.getOrNull() ?: return true
        return scheme == "javascript" || scheme == "about" || scheme == "file" ||
            scheme == "blob" || scheme == "data"
    }

    private fun buildLaunchIntent(url: String): Intent =
        when {
            url.startsWith("intent:", true) -> Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                // 页面只能打开可浏览的 Activity：去掉显式组件与 selector
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
            }
            else -> Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }

    private fun prepareActivityFlags(
        intent: Intent,
        context: Context,
    ) {
        // Starting an activity from a non-Activity context requires NEW_TASK; an Activity context
        // starts it without that flag.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    private fun tryIntentFallback(
        context: Context,
        fallbackWebView: WebView?,
        url: String,
    ): Boolean {
        if (!url.startsWith("intent:", true)) {
            toast(context, R.string.external_app_not_found)
            return true
        }
        try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            // Either extra key is accepted. The fallback is loaded only when a WebView was
            // supplied, so address-bar launches without one end in the toast.
            val fallback =
                intent.getStringExtra("browser_fallback_url")
                    ?: intent.getStringExtra("S.browser_fallback_url")
            if (!fallback.isNullOrBlank() && fallbackWebView != null) {
                fallbackWebView.loadUrl(fallback)
                return true
            }
        } catch (_: Exception) {
            /* ignore */
        }
        toast(context, R.string.external_app_not_found)
        return true
    }

    private fun toast(
        context: Context,
        resId: Int,
    ) {
        Toast.makeText(context.applicationContext, resId, Toast.LENGTH_SHORT).show()
    }
}
