/*
 * Persists browser settings in a Preferences DataStore and exposes them as a stream of
 * BrowserSettings. Each setter writes one key in its own edit transaction, and settingsFlow maps
 * every stored snapshot back into a settings object, supplying a default for any key never
 * written. Setters and the flow meet only through the private Keys.
 */
package com.renviro.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.renviro.app.adblock.SiteWhitelistStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsRepository(private val context: Context) {

    private val ds: DataStore<Preferences> = context.settingsDataStore

    /**
     * Emits again on every DataStore change. An unknown or absent enum key falls back to GOOGLE or
     * FOLLOW_SYSTEM, and a stored DoH value that is blank after trimming, such as "  ", reads as
     * the built-in default URL.
     */
    val settingsFlow: Flow<BrowserSettings> = ds.data.map { prefs ->
        BrowserSettings(
            javaScriptEnabled = prefs[Keys.JS] ?: true,
            desktopUserAgent = prefs[Keys.DESKTOP_UA] ?: false,
            searchEngine = SearchEngineId.entries.find { it.key == prefs[Keys.SEARCH_ENGINE] }
                ?: SearchEngineId.GOOGLE,
            darkMode = DarkModePreference.entries.find { it.key == prefs[Keys.DARK_MODE] }
                ?: DarkModePreference.FOLLOW_SYSTEM,
            adBlockEnabled = prefs[Keys.ADBLOCK_ENABLED] ?: true,
            adBlockSiteWhitelist = SiteWhitelistStore.parseStored(prefs[Keys.ADBLOCK_SITE_WHITELIST]),
            webContentsDebuggingEnabled = prefs[Keys.WEBVIEW_DEBUG] ?: false,
            dohUrl = prefs[Keys.DOH_URL]?.trim()?.takeIf { it.isNotEmpty() }
                ?: "https://doh.example/dns-query",
            useEchForAppUpdate = prefs[Keys.USE_ECH_APP_UPDATE] ?: true,
        )
    }

    suspend fun setJavaScriptEnabled(value: Boolean) {
        ds.edit { it[Keys.JS] = value }
    }

    suspend fun setDesktopUserAgent(value: Boolean) {
        ds.edit { it[Keys.DESKTOP_UA] = value }
    }

    /**
     * Stores the enum's key string, which settingsFlow matches against entries on read.
     */
    suspend fun setSearchEngine(id: SearchEngineId) {
        ds.edit { it[Keys.SEARCH_ENGINE] = id.key }
    }

    suspend fun setDarkMode(mode: DarkModePreference) {
        ds.edit { it[Keys.DARK_MODE] = mode.key }
    }

    suspend fun setAdBlockEnabled(value: Boolean) {
        ds.edit { it[Keys.ADBLOCK_ENABLED] = value }
    }

    /**
     * The whole set is flattened into a single string by serialize and rebuilt by parseStored on
     * read.
     */
    suspend fun setAdBlockSiteWhitelist(domains: Set<String>) {
        ds.edit { it[Keys.ADBLOCK_SITE_WHITELIST] = SiteWhitelistStore.serialize(domains) }
    }

    suspend fun setWebContentsDebuggingEnabled(value: Boolean) {
        ds.edit { it[Keys.WEBVIEW_DEBUG] = value }
    }

    /**
     * Trimming happens before the edit, so whitespace-only input like "  " becomes empty and
     * stores the default URL. This matches the read-side fallback.
     */
    suspend fun setDohUrl(value: String) {
        val t = value.trim()
        ds.edit { prefs ->
            prefs[Keys.DOH_URL] = t.ifEmpty { "https://doh.example/dns-query" }
        }
    }

    suspend fun setUseEchForAppUpdate(value: Boolean) {
        ds.edit { it[Keys.USE_ECH_APP_UPDATE] = value }
    }

    /**
     * These name strings identify values on disk. Renaming one leaves values saved under the old
     * name unread, and settingsFlow then returns defaults.
     */
    private object Keys {
        val JS = booleanPreferencesKey("js_enabled")
        val DESKTOP_UA = booleanPreferencesKey("desktop_ua")
        val SEARCH_ENGINE = stringPreferencesKey("search_engine")
        val DARK_MODE = stringPreferencesKey("dark_mode")
        val ADBLOCK_ENABLED = booleanPreferencesKey("adblock_enabled")
        val ADBLOCK_SITE_WHITELIST = stringPreferencesKey("adblock_site_whitelist")
        val WEBVIEW_DEBUG = booleanPreferencesKey("webview_contents_debugging")
        val DOH_URL = stringPreferencesKey("doh_url")
        val USE_ECH_APP_UPDATE = booleanPreferencesKey("use_ech_app_update")
    }
}
