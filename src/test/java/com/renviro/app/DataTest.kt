/*
 * Checks the browser's stored data under Robolectric through BrowserDataRepository and
 * SettingsRepository: tabs saved and reloaded with their selected index, bookmarks kept once per
 * URL, and settings defaults with fallbacks for unreadable stored values. Each test reads back
 * through a fresh repository. Host.reset after each test closes the database instance and clears
 * the settings store, so no rows or keys carry over between tests.
 */
package com.renviro.app

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.renviro.app.core.BrowserTab
import com.renviro.app.data.BrowserDataRepository
import com.renviro.app.data.DarkModePreference
import com.renviro.app.data.SearchEngineId
import com.renviro.app.data.SettingsRepository
import com.renviro.app.data.settingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stored data: tabs, bookmarks and settings, through the repositories. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    /**
     * A getter, so each use builds a new repository over the app's database; a save through one
     * instance and a load through another still agree, because the data lives in the database.
     */
    private val repo get() = BrowserDataRepository(Host.app, BrowserApp.getInstance().database)

    @After
    fun tearDown() = Host.reset()

    @Test
    fun tabsSavedAndLoadedWithIndexClamped() = runBlocking {
        val tabs = listOf(BrowserTab(url = "https://a.example", title = "A"), BrowserTab(url = "https://b.example", title = ""))
        // Index 7 is past the two tabs, and the load below returns 1, the last tab, so the saved
        // index is clamped into range.
        repo.saveTabs(tabs, 7)
        val (loaded, index) = repo.loadTabs()
        // Only id, URL and title are compared, so the empty title must come back empty and each id
        // must survive the round trip.
        assertEquals(tabs.map { Triple(it.id, it.url, it.title) }, loaded.map { Triple(it.id, it.url, it.title) })
        assertEquals(1, index)
        // Saving one tab replaces the earlier two rather than adding to them.
        repo.saveTabs(tabs.take(1), 0)
        assertEquals(1, repo.loadTabs().first.size)
        // With no tabs, index 3 comes back as 0.
        repo.saveTabs(emptyList(), 3)
        assertEquals(emptyList<BrowserTab>() to 0, repo.loadTabs())
    }

    @Test
    fun reAddedBookmarkIsIgnored() = runBlocking {
        // The same URL is added twice; only the first title is listed, so the URL alone makes a
        // bookmark a duplicate.
        repo.addBookmark("https://a.example", "First")
        repo.addBookmark("https://a.example", "Second")
        assertEquals(listOf("First"), repo.listBookmarks().map { it.title })
    }

    @Test
    fun settingsDefaultsStaleKeysAndBlankDoh() = runBlocking {
        val settings = SettingsRepository(Host.app)
        val d = settings.settingsFlow.first()
        // Defaults on an empty store, in order: JavaScript on, desktop agent off, Google, follow
        // system, ad blocking on, no whitelisted sites, remote debugging off, the default DoH URL,
        // ECH for updates on.
        assertEquals(
            listOf(true, false, SearchEngineId.GOOGLE, DarkModePreference.FOLLOW_SYSTEM, true, emptySet<String>(), false,
                "https://doh.example/dns-query", true),
            listOf(d.javaScriptEnabled, d.desktopUserAgent, d.searchEngine, d.darkMode, d.adBlockEnabled,
                d.adBlockSiteWhitelist, d.webContentsDebuggingEnabled, d.dohUrl, d.useEchForAppUpdate),
        )
        // Writes strings that match no SearchEngineId or DarkModePreference straight into the
        // store, past the repository; reading falls back to GOOGLE and FOLLOW_SYSTEM, as checked
        // below.
        Host.app.settingsDataStore.edit {
            it[stringPreferencesKey("search_engine")] = "altavista"
            it[stringPreferencesKey("dark_mode")] = "sepia"
        }
        // A whitespace-only DoH URL leaves the read dohUrl at the default.
        settings.setDohUrl("   ")
        val s = settings.settingsFlow.first()
        assertEquals(listOf(SearchEngineId.GOOGLE, DarkModePreference.FOLLOW_SYSTEM, "https://doh.example/dns-query"),
            listOf(s.searchEngine, s.darkMode, s.dohUrl))
        // A valid choice then replaces the unreadable stored value.
        settings.setSearchEngine(SearchEngineId.BING)
        assertEquals(SearchEngineId.BING, settings.settingsFlow.first().searchEngine)
    }
}
