/*
 * Adapts WebChromeClient to a BrowserChromeBridge by forwarding each engine callback to the
 * bridge, unchanged or with light null handling. Progress, title, icon, file chooser, custom-view
 * hide and geolocation prompts pass straight through with nulls included. Permission requests,
 * new-window messages and closed windows are forwarded only when non-null, and custom views only
 * when both the view and the callback exist.
 */
package com.renviro.app.web

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * 将 [BrowserChromeBridge] 适配到 [WebChromeClient] 的各个 callback。
 */
class BrowserChromeClient(
    private val bridge: BrowserChromeBridge,
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        bridge.onProgressChanged(view, newProgress)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        bridge.onReceivedTitle(view, title)
    }

    override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
        bridge.onReceivedIcon(view, icon)
    }

    /**
     * The webView argument is not passed on, and the bridge's Boolean decides whether the file
     * chooser request is handled.
     */
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean = bridge.onShowFileChooser(filePathCallback, fileChooserParams)

    /** 引擎调用的两参数版本：自行补 -1 朝向并通知代理。 */
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        onShowCustomView(view, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, callback)
    }

    override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) {
        // When the view or the callback is null nothing is forwarded, so the bridge never receives
        // a partial full-screen request.
        if (view != null && callback != null) {
            bridge.onShowCustomView(view, callback, requestedOrientation)
        }
    }

    override fun onHideCustomView() {
        bridge.onHideCustomView()
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        request?.let(bridge::onPermissionRequest)
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        bridge.onGeolocationPermissionsShowPrompt(origin, callback)
    }

    /**
     * A null resultMsg yields false, which tells the engine no window was created; isDialog and
     * isUserGesture are not used.
     */
    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?,
    ): Boolean = resultMsg?.let(bridge::onCreateWindow) ?: false

    override fun onCloseWindow(window: WebView?) {
        window?.let(bridge::onCloseWindow)
    }
}
