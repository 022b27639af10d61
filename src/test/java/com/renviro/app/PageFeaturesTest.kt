/*
 * Calls MainActivity's chrome client and long-press handling as the WebView engine would, and
 * checks what reaches the screen and the page. That covers titles, icons and progress landing on
 * the tab they came from, file chooser results, full-screen custom views, permission prompts,
 * windows opened and closed by pages, and the image menu's view, save and share. The
 * EngineFileChooserParams shadow supplies the static result parsing of FileChooserParams for the
 * chooser test. Each test starts its own MainActivity, and Host.reset clears shared state
 * afterwards.
 */
package com.renviro.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** What pages ask of the browser through the chrome client, and the image long-press menu. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageFeaturesTest.EngineFileChooserParams::class])
class PageFeaturesTest {
    /** The WebView engine's reading of a file chooser result, which Robolectric does not provide. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class EngineFileChooserParams {
        /**
         * Robolectric calls this in place of the static parseResult: it returns an array holding
         * the one URI on RESULT_OK with data, and null in every other case.
         */
        companion object {
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    @After
    fun tearDown() = Host.reset()

    private fun chrome(webView: WebView) = shadowOf(webView).webChromeClient

    @Test
    fun titleIconAndProgressGoToTheirTab() {
        val main = Host.startMain().get()
        val first = Host.currentWebView(main)
        // The new tab becomes current, so the first tab's WebView is now in the background.
        shadowOf(main).clickMenuItem(R.id.menu_new_tab)
        val second = Host.currentWebView(main)
        val icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
        chrome(first).onReceivedTitle(first, "First page")
        chrome(first).onReceivedIcon(first, icon)
        chrome(first).onProgressChanged(first, 40)
        val progress = main.findViewById<android.widget.ProgressBar>(R.id.page_progress)
        // Progress from the background tab leaves the bar hidden.
        assertEquals(View.GONE, progress.visibility)
        chrome(second).onProgressChanged(second, 30)
        // Progress from the current tab shows with its value, 30, and the bar hides again at 100.
        assertEquals(View.VISIBLE to 30, progress.visibility to progress.progress)
        chrome(second).onProgressChanged(second, 100)
        assertEquals(View.GONE, progress.visibility)
        val strip = main.findViewById<android.widget.LinearLayout>(R.id.tab_strip)
        assertEquals("First page", strip.getChildAt(0).findViewById<TextView>(R.id.tab_title).text.toString())
        // The first tab keeps the very bitmap object, not a copy.
        assertSame(icon, main.session.tabs[0].favicon)
        // The tabs screen is started for a result with one favicon per tab, null for the second
        // tab, which has none.
        shadowOf(main).clickMenuItem(R.id.menu_tabs)
        @Suppress("DEPRECATION")
        val sent = shadowOf(main).nextStartedActivityForResult.intent.getParcelableArrayListExtra<Bitmap>(BrowserIntents.EXTRA_TAB_FAVICONS)
        assertEquals(listOf(icon, null), sent)
    }

    @Test
    fun fileChooserHandsChosenFilesOrNull() {
        val main = Host.startMain().get()
        val webView = Host.currentWebView(main)
        val got = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val picked = Uri.parse("content://files.example/1")
        // Two rounds: RESULT_OK with a picked URI, then cancel with no data.
        for ((code, data) in listOf(Activity.RESULT_OK to Intent().setData(picked), Activity.RESULT_CANCELED to null)) {
            // True means the client takes over the chooser and will answer through the callback.
            assertTrue(chrome(webView).onShowFileChooser(webView, { got += it }, params))
            val request = shadowOf(main).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            // Hands the result back as the picker would; the callback gets the picked URI the
            // first time and null the second.
            shadowOf(main).receiveResult(request.intent, code, data)
        }
        assertArrayEquals(arrayOf(picked), got[0])
        assertNull(got[1])
    }

    @Test
    fun customViewShowsFullScreenAndHides() {
        val main = Host.startMain().get()
        val webView = Host.currentWebView(main)
        val video = View(main)
        var hidden = 0
        // Shows the view with a landscape request; the callback counts hides.
        chrome(webView).onShowCustomView(video, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) { hidden++ }
        val full = main.findViewById<FrameLayout>(R.id.fullscreen_container)
        assertSame(video, full.getChildAt(0))
        // The full-screen container is shown and the main content is hidden.
        assertEquals(View.VISIBLE to View.GONE, full.visibility to main.findViewById<View>(R.id.main_content).visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.requestedOrientation)
        chrome(webView).onHideCustomView()
        // Hiding empties and hides the container, resets the orientation to unspecified and calls
        // the callback once.
        assertEquals(View.GONE to 0, full.visibility to full.childCount)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.requestedOrientation)
        assertEquals(1, hidden)
        // A second show, through the overload without an orientation, works again after the hide.
        chrome(webView).onShowCustomView(video) { hidden++ }
        assertSame(video, full.getChildAt(0))
    }

    @Test
    fun permissionPromptsAllowAndDeny() {
        val main = Host.startMain().get()
        val webView = Host.currentWebView(main)
        val answers = mutableListOf<String>()
        val camera = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://cam.example/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>) { answers += "grant ${resources.toList()}" }
            override fun deny() { answers += "deny" }
        }
        // Taps a button in the latest dialog, then runs the main looper so the answer reaches the
        // request.
        fun answer(button: Int) {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        chrome(webView).onPermissionRequest(camera)
        // Allow grants exactly the resources asked for, here video capture; Deny calls deny.
        answer(AlertDialog.BUTTON_POSITIVE)
        chrome(webView).onPermissionRequest(camera)
        answer(AlertDialog.BUTTON_NEGATIVE)
        // Records origin, allow and retain; retain comes back false for both Allow and Deny.
        val geo = GeolocationPermissions.Callback { origin, allow, retain -> answers += "geo $origin $allow $retain" }
        chrome(webView).onGeolocationPermissionsShowPrompt("https://map.example", geo)
        answer(AlertDialog.BUTTON_POSITIVE)
        chrome(webView).onGeolocationPermissionsShowPrompt("https://map.example", geo)
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(listOf("grant [${PermissionRequest.RESOURCE_VIDEO_CAPTURE}]", "deny",
            "geo https://map.example true false", "geo https://map.example false false"), answers)
    }

    @Test
    fun windowOpenAndClose() {
        val main = Host.startMain().get()
        val opener = Host.currentWebView(main)
        val transport = opener.WebViewTransport()
        var delivered = false
        // The handler records that the client sent the message with the new WebView in the
        // transport.
        val msg = Message.obtain(Handler(Looper.getMainLooper()) { delivered = true; true }, 0, transport)
        // Not a dialog, opened by a user gesture.
        assertTrue(chrome(opener).onCreateWindow(opener, false, true, msg))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(delivered)
        // The new window becomes a second tab and is made current.
        assertEquals(2, main.session.tabs.size)
        assertSame(transport.webView, Host.currentWebView(main))
        // Closing from the page removes that tab and brings the opener back as current.
        chrome(transport.webView).onCloseWindow(transport.webView)
        assertEquals(1, main.session.tabs.size)
        assertSame(opener, Host.currentWebView(main))
    }

    @Test
    fun imageMenuViewsSavesAndShares() {
        // Port 0 takes a free port; every path gets three bytes typed as image/png.
        val server = Host.serve(0) { ex ->
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, 3)
            ex.responseBody.write(byteArrayOf(1, 2, 3))
        }
        val image = "http://127.0.0.1:${server.address.port}/cat.png"
        val main = Host.startMain().get()
        val webView = Host.currentWebView(main)
        // Sets an image hit-test result for url, long-presses the view, then taps the given item
        // in the popup menu.
        fun choose(item: Int, url: String = image) {
            shadowOf(webView).setHitTestResult(WebView.HitTestResult().apply { setType(WebView.HitTestResult.IMAGE_TYPE); setExtra(url) })
            // The engine hands a long press on the page to the view's long-click listener.
            assertTrue(shadowOf(webView).onLongClickListener.onLongClick(webView))
            shadowOf(Host.app).latestPopupWindow.contentView.findViewById<View>(item).performClick()
        }
        choose(R.id.image_menu_view)
        // View opens the image URL in the current tab.
        assertEquals(image, main.session.currentTab().url)
        choose(R.id.image_menu_save)
        val downloads = shadowOf(main.getSystemService(DownloadManager::class.java))
        // Save queues one DownloadManager request.
        assertEquals(1, downloads.requestCount)
        choose(R.id.image_menu_share)
        var chooser: Intent? = null
        // Share fetches the image off the main thread before starting a chooser, so the test waits
        // for it.
        Host.idleUntil { shadowOf(main).nextStartedActivity?.also { chooser = it } != null }
        server.stop(0)
        @Suppress("DEPRECATION")
        val stream = (chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream is a content URI from the app's FileProvider, not the web URL.
        assertEquals("content" to "com.renviro.app.fileProvider", stream.scheme to stream.authority)
        // Exactly one share_<digits>.png file is left in the cache's images folder.
        assertEquals(1, File(main.cacheDir, "images").listFiles { f -> f.name.matches(Regex("share_\\d+\\.png")) }!!.size)
        // Opens and closes a socket to get a port where nothing listens.
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        choose(R.id.image_menu_share, "http://127.0.0.1:$closedPort/cat.png")
        // A failed fetch ends in a toast, and no chooser is started.
        Host.idleUntil { ShadowToast.getLatestToast() != null }
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
