/*
 * Declares the callbacks a browser host implements to receive WebView chrome events.
 * BrowserChromeClient forwards each platform callback here, dropping unused WebView arguments and
 * filtering out null requests, messages and windows.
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

interface BrowserChromeBridge {
    fun onProgressChanged(view: WebView?, progress: Int)
    fun onReceivedTitle(view: WebView?, title: String?)
    fun onReceivedIcon(view: WebView?, icon: Bitmap?)
    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean
    fun onHideCustomView()

    /** @param requestedOrientation 视频全屏期望朝向；未指定时为 [ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED] (-1) */
    fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback, requestedOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
    fun onPermissionRequest(request: PermissionRequest)
    fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?)
    /**
     * The returned value becomes the WebChromeClient result, so true tells the engine that a new
     * window is being created from resultMsg.
     */
    fun onCreateWindow(resultMsg: Message): Boolean
    fun onCloseWindow(window: WebView)
}
