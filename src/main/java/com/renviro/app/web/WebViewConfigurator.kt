package com.renviro.app.web

import android.webkit.WebView
import com.renviro.app.data.BrowserSettings

/**
 * Applies the stored settings to the WebViews.
 */
object WebViewConfigurator {
    private const val DESKTOP_USER_AGENT =
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

    fun setRemoteDebuggingEnabled(enabled: Boolean) {
        WebView.setWebContentsDebuggingEnabled(enabled)
    }

    fun apply(webView: WebView, settings: BrowserSettings) {
        webView.settings.apply {
            javaScriptEnabled = settings.javaScriptEnabled
            // A null user agent restores the WebView's default (mobile) one.
            userAgentString = if (settings.desktopUserAgent) DESKTOP_USER_AGENT else null
            // window.open reaches BrowserChromeClient.onCreateWindow only with multiple windows on.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }
    }
}
