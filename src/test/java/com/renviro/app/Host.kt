package com.renviro.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import com.renviro.app.adblock.AdBlockManager
import com.renviro.app.adblock.AdBlockRuntimeConfig
import com.renviro.app.data.AppDatabase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File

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

    /** Runs each service that the app asked to start, as Android would. */
    fun runStartedServices(): List<ServiceController<*>> {
        val started = mutableListOf<ServiceController<*>>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<android.app.Service>
            started += Robolectric.buildService(cls, intent).create().startCommand(0, started.size + 1)
        }
        return started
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
        AppDatabase.instance?.close()
        AppDatabase.instance = null
        AdBlockManager.updateRuntime(AdBlockRuntimeConfig(true, emptySet()))
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
}
