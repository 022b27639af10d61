/*
 * Runs the app's ech program, found through the app's native library folder, and checks that
 * requests from MainActivity's WebView go through it and the local proxy to a local HTTP server.
 * It also checks that each request gets a line in the ech log shown on the log screen, that a new
 * DoH URL restarts the program, and that requests fail with 502 when it is not running. Host
 * starts the services the app asks for. idleUntil waits on log lines, because the program and the
 * log work on other threads.
 */
package com.renviro.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renviro.app.ech.EchDaemonService
import com.renviro.app.ui.EchLogActivity
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Requests through the ech program (its stand-in) and the local proxy, its log screen and restart. */
@RunWith(RobolectricTestRunner::class)
class EchTest {
    /**
     * Set only by serve and stopped after each test, so the port is free for the next one.
     */
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        server?.stop(0)
        Host.reset()
    }

    private fun serve() {
        server = Host.serve { ex ->
            val body = "page ${ex.requestURI}".toByteArray()
            ex.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            // Status 203 means a passing assertion can only come from this handler; for HEAD the
            // length is -1, which HttpServer takes as no body.
            ex.sendResponseHeaders(203, if (ex.requestMethod == "HEAD") -1 else body.size.toLong())
            if (ex.requestMethod != "HEAD") ex.responseBody.write(body)
        }
    }

    /**
     * The library folder has to be set before runStartedServices runs the daemon service; the wait
     * ends once the log reports the program listening.
     */
    private fun startWithEch(): MainActivity {
        Host.installNativeLibraries()
        val main = Host.startMain().get()
        Host.runStartedServices()
        Host.idleUntil { EchDaemonService.logLines().any { it.startsWith("ech listening") } }
        return main
    }

    /**
     * Calls the current tab's client directly, as the engine would; the !! fails the test if the
     * client returns null and leaves the request to the WebView.
     */
    private fun intercept(main: MainActivity, url: String, method: String = "GET") = Host.currentWebView(main).let {
        shadowOf(it).webViewClient.shouldInterceptRequest(it, Host.request(url, method))!!
    }

    @Test
    fun requestsGoThroughTheProxyAndShowInTheLog() {
        serve()
        val main = startWithEch()
        val get = intercept(main, "https://site.example/data?x=1")
        // The mime type and encoding are the two halves of the server's Content-Type header, and
        // the body echoes the path with its query.
        assertEquals(listOf(203, "text/plain", "utf-8", "page /data?x=1"),
            listOf(get.statusCode, get.mimeType, get.encoding, get.data.readBytes().decodeToString()))
        val head = intercept(main, "https://site.example/data", "HEAD")
        // HEAD keeps the server's status but carries an empty body.
        assertEquals(203 to 0, head.statusCode to head.data.readBytes().size)

        // The log line can appear after the response has returned, so the test waits for it before
        // opening the log screen.
        Host.idleUntil { EchDaemonService.logLines().last() == "HEAD https://site.example/data -> 203" }
        val settings = Host.openSettings().get()
        settings.findViewById<View>(R.id.button_view_ech_log).performClick()
        // The click only records an intent; building EchLogActivity from that intent shows that
        // the button leads to the log screen.
        val log = Robolectric.buildActivity(EchLogActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        // Measured and laid out by hand, tall enough that every row has a view holder to read.
        val rows = log.findViewById<RecyclerView>(R.id.recycler).apply { measure(0, 0); layout(0, 0, 1000, 4000) }
        val lines = (0 until rows.adapter!!.itemCount).map {
            (rows.findViewHolderForAdapterPosition(it)!!.itemView as TextView).text.toString()
        }
        assertTrue(lines.contains("ech listening on 127.0.0.1:20264, DoH https://doh.example/dns-query"))
        assertTrue(lines.contains("GET https://site.example/data?x=1 -> 203"))
        // The newest line comes last.
        assertEquals("HEAD https://site.example/data -> 203", lines.last())
    }

    @Test
    fun newDohUrlRestartsTheProgram() {
        // Here the library folder is set after MainActivity starts but still before the service
        // runs.
        val main = Host.startMain()
        Host.installNativeLibraries()
        Host.runStartedServices()
        // Editing the DoH field in Settings makes the app start the service again; the second
        // runStartedServices hands that intent to the running service, and the last log line shows
        // the program listening with the new URL.
        Host.inSettings(main) { it.findViewById<TextView>(R.id.edit_doh_url).text = "https://dns2.example/q" }
        Host.runStartedServices()
        Host.idleUntil { EchDaemonService.logLines().last() == "ech listening on 127.0.0.1:20264, DoH https://dns2.example/q" }
    }

    @Test
    fun withoutTheProgramRequestsEndInBadGateway() {
        // No library folder is set and no service is run, so the program never starts.
        val main = Host.startMain().get()
        val response = intercept(main, "https://site.example/")
        assertEquals(502, response.statusCode)
        // The 502 page names ECH as the cause.
        assertTrue(response.data.readBytes().decodeToString().contains("ECH"))
    }
}
