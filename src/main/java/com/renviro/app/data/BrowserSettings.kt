package com.renviro.app.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

val Context.settingsDataStore by preferencesDataStore(name = "browser_settings")

enum class SearchEngineId(val key: String) { GOOGLE("google"), BING("bing"), DUCKDUCKGO("duckduckgo") }

enum class DarkModePreference(val key: String) { FOLLOW_SYSTEM("follow_system"), ON("on"), OFF("off") }

data class BrowserSettings(
    val javaScriptEnabled: Boolean,
    val desktopUserAgent: Boolean,
    val searchEngine: SearchEngineId,
    val darkMode: DarkModePreference,
    val adBlockEnabled: Boolean,
    val adBlockSiteWhitelist: Set<String>,
    val webContentsDebuggingEnabled: Boolean,
    val dohUrl: String,
    val useEchForAppUpdate: Boolean,
)
