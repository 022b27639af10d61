package com.renviro.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import com.renviro.app.adblock.AdBlockManager
import com.renviro.app.adblock.AdBlockRuntimeConfig
import com.renviro.app.data.AppDatabase
import com.renviro.app.data.BrowserSettings
import com.renviro.app.data.SettingsRepository
import com.renviro.app.data.settingsDataStore
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.lifecycleScope
import com.renviro.app.ui.SettingsActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/**
 * The host's part of a run under Robolectric: what Android itself would do for the app.
 */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The folder that holds the stand-in ech program, as an installed app's native library folder. */
    fun installNativeLibraries() {
        app.applicationInfo.nativeLibraryDir = File("stubs/ech").absolutePath
    }

    fun startMain(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private val running = LinkedHashMap<String, ServiceController<*>>()

    /** Runs each service that the app asked to start, as Android would: a running one gets the intent. */
    fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            val service = running[name]?.withIntent(intent) ?: Robolectric.buildService(
                @Suppress("UNCHECKED_CAST") (Class.forName(name) as Class<android.app.Service>), intent,
            ).create().also { running[name] = it }
            service.startCommand(0, running.size)
        }
    }

    /** Runs the main looper until [done] holds, for work that other threads post back. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Leaves no state of one test in the singletons for the next. */
    fun reset() {
        running.values.forEach { it.destroy() }
        running.clear()
        AppDatabase.instance?.close()
        AppDatabase.instance = null
        AdBlockManager.updateRuntime(AdBlockRuntimeConfig(true, emptySet()))
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // The settings DataStore lives as long as the process, not the test's application.
        runBlocking { app.settingsDataStore.edit { it.clear() } }
        // FileProvider keeps each authority's roots, which name this test's data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun currentWebView(main: MainActivity): WebView =
        main.findViewById<FrameLayout>(R.id.web_container).getChildAt(0) as WebView

    /** Types into the address bar and presses Go. */
    fun go(main: MainActivity, text: String) {
        main.findViewById<EditText>(R.id.address_bar).apply {
            setText(text)
            onEditorAction(EditorInfo.IME_ACTION_GO)
        }
    }

    /** A request as the WebView engine hands it to the client. */
    fun request(url: String, method: String = "GET", mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders(): Map<String, String> = mapOf("Accept" to "*/*")
    }

    /**
     * Whether the activity's coroutines are all done. Settings writes run in them and each needs a
     * turn of the main looper, so a test waits for this before Settings saves or is left: the save
     * blocks the main thread until its own writes, queued behind those, are done.
     */
    fun settled(activity: AppCompatActivity) = activity.lifecycleScope.coroutineContext.job.children.none()

    /** Opens Settings; it shows the stored values, and the writes its spinners make on showing them are done. */
    fun openSettings(intent: Intent? = null): ActivityController<SettingsActivity> =
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().also { settings ->
            idleUntil { settings.get().findViewById<Spinner>(R.id.spinner_dark_mode).adapter != null && settled(settings.get()) }
        }

    /** Opens Settings from the main menu, runs [change] there, then comes back to the browser. */
    fun inSettings(main: ActivityController<MainActivity>, change: (SettingsActivity) -> Unit) {
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings)
        val intent = shadowOf(main.get()).nextStartedActivity
        main.pause()
        val settings = openSettings(intent)
        main.stop()
        change(settings.get())
        idleUntil { settled(settings.get()) }
        settings.pause().stop().destroy()
        main.restart().resume()
    }

    fun stored(): BrowserSettings = runBlocking { SettingsRepository(app).settingsFlow.first() }

    /** A local HTTP server; on the default port it is the one the ech stand-in forwards to (see the pom). */
    fun serve(port: Int = 18765, respond: (HttpExchange) -> Unit): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { respond(it); it.close() }
            start()
        }
}
