/*
 * Starts the application by storing the instance for static lookup, reading saved settings once to
 * toggle WebView debugging, and then initializing ad blocking.
 */
package com.renviro.app

import android.app.Application
import android.webkit.WebView
import com.renviro.app.adblock.AdBlockManager
import com.renviro.app.data.AppDatabase
import com.renviro.app.data.SettingsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Application entry. Exposes the singleton [AppDatabase] lazily.
 */
class BrowserApp : Application() {

    val database: AppDatabase by lazy { AppDatabase.getInstance(this) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Blocks the main thread until the first settings value is emitted, so the debugging flag
        // is applied before AdBlockManager.init runs.
        runBlocking {
            val settings = SettingsRepository(this@BrowserApp).settingsFlow.first()
            WebView.setWebContentsDebuggingEnabled(settings.webContentsDebuggingEnabled)
        }
        AdBlockManager.init(this)
    }

    companion object {
        /**
         * Assigned in onCreate, so getInstance throws if it is called before that.
         */
        private lateinit var instance: BrowserApp
        fun getInstance(): BrowserApp = instance
    }
}
