/*
 * Covers the history screen and the settings screen: listing, opening, deleting and clearing
 * history; storing every settings control and showing it again; and clearing history, cookies and
 * cache from Settings. Data goes in through BrowserDataRepository and is read back through it or
 * Host.stored. The screens do their writes on coroutines and other threads, so each check first
 * waits with Host.idleUntil, often on Host.settled, before reading the result. Host.reset after
 * each test drops the database, the stored settings and the dark mode.
 */
package com.renviro.app

import android.view.View
import android.webkit.CookieManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.renviro.app.data.BrowserDataRepository
import com.renviro.app.data.DarkModePreference
import com.renviro.app.data.SearchEngineId
import com.renviro.app.ui.HistoryActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HistorySettingsTest {
    /**
     * A getter, so each call builds a repository over the current database, which Host.reset
     * replaces between tests.
     */
    private val repo get() = BrowserDataRepository(Host.app, BrowserApp.getInstance().database)
    /**
     * 500 is far above the few entries these tests add, so the whole history comes back.
     */
    private fun history() = runBlocking { repo.listHistory(500) }

    @After
    fun tearDown() = Host.reset()

    /**
     * The adapter is set only once the history has loaded, so the test waits for it; then it
     * measures and lays out the list so rows have view holders.
     */
    private fun openHistory(): Pair<HistoryActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler)
        Host.idleUntil { list.adapter != null }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return activity to list
    }

    /**
     * The !! fails the test if row i has not been laid out.
     */
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    @Test
    fun historyListsOpensDeletesAndClears() {
        // Entries are added as a, b, c; the screen lists them newest first, C, B, A.
        runBlocking { listOf("a", "b", "c").forEach { repo.addHistory("https://$it.example/", it.uppercase()) } }
        var (activity, list) = openHistory()
        assertEquals(listOf("C", "B", "A"), (0..2).map { list.row(it).findViewById<TextView>(R.id.history_title).text.toString() })
        // Tapping row 1, B, starts MainActivity with B's URL in EXTRA_OPEN_URL and finishes the
        // history screen.
        list.row(1).performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("https://b.example/", open.getStringExtra(BrowserIntents.EXTRA_OPEN_URL))
        assertTrue(activity.isFinishing)

        // The first screen is finishing, so a new one is opened for the delete.
        openHistory().let { activity = it.first; list = it.second }
        list.row(0).findViewById<ImageButton>(R.id.history_delete).performClick()
        // Deletes row 0, C; the wait covers both the database and the adapter, because they are
        // updated at different times.
        Host.idleUntil { history().size == 2 && list.adapter!!.itemCount == 2 }
        assertEquals(listOf("B", "A"), history().map { it.title })

        val clearAll = activity.findViewById<View>(R.id.menu_history_clear_all)
        // The clear-all item is a visible toolbar view, so it can be clicked directly.
        assertTrue(clearAll.isShown)
        clearAll.performClick()
        // Clearing ends with an empty list, no stored history and the history-cleared toast.
        Host.idleUntil { list.adapter!!.itemCount == 0 }
        assertEquals(0, history().size)
        assertEquals(Host.app.getString(R.string.history_cleared_toast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsStoredAndShownAgain() {
        var activity = Host.openSettings().get()
        fun <T : View> v(id: Int): T = activity.findViewById(id)
        assertEquals("Version 1.0.3 (3)", v<TextView>(R.id.text_app_version).text.toString())
        // Defaults, in this order: JavaScript on, desktop agent off, ad blocking on, remote
        // debugging off, ECH for app updates on.
        assertEquals(listOf(true, false, true, false, true),
            listOf(R.id.switch_javascript, R.id.switch_desktop_ua, R.id.switch_adblock, R.id.switch_webview_remote_debug,
                R.id.switch_update_via_ech).map { v<SwitchMaterial>(it).isChecked })
        assertEquals("https://doh.example/dns-query", v<TextView>(R.id.edit_doh_url).text.toString())
        // One click flips each switch from its default, which gives the reversed pattern checked
        // below.
        listOf(R.id.switch_javascript, R.id.switch_desktop_ua, R.id.switch_adblock, R.id.switch_webview_remote_debug,
            R.id.switch_update_via_ech).forEach { v<SwitchMaterial>(it).performClick() }
        v<android.widget.Spinner>(R.id.spinner_search_engine).setSelection(SearchEngineId.DUCKDUCKGO.ordinal)
        // The switches and spinners store in the background; a user's next tap comes after that.
        Host.idleUntil { Host.settled(activity) }
        // The text fields are stored only by the Save button; the input is mixed case,
        // comma-separated and out of order.
        v<TextView>(R.id.edit_adblock_whitelist).text = "b.example, A.example"
        v<TextView>(R.id.edit_doh_url).text = "https://dns.example/q"
        v<View>(R.id.button_settings_save).performClick()
        // The toast is already there right after the click, because the save finishes on the main
        // thread.
        assertEquals(Host.app.getString(R.string.settings_saved_toast), ShadowToast.getTextOfLatestToast())
        val s = Host.stored()
        // The whitelist "b.example, A.example" is stored as the lowercase set a.example,
        // b.example.
        assertEquals(listOf(false, true, false, true, false, setOf("a.example", "b.example"), "https://dns.example/q"),
            listOf(s.javaScriptEnabled, s.desktopUserAgent, s.adBlockEnabled, s.webContentsDebuggingEnabled,
                s.useEchForAppUpdate, s.adBlockSiteWhitelist, s.dohUrl))
        // A new dark mode is applied at once, which recreates the screen.
        v<android.widget.Spinner>(R.id.spinner_dark_mode).setSelection(DarkModePreference.OFF.ordinal)
        // Waits for the dark-mode write; getDefaultNightMode then shows OFF applied as
        // MODE_NIGHT_NO.
        Host.idleUntil { Host.settled(activity) }
        assertEquals(DarkModePreference.OFF, Host.stored().darkMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())

        // A new Settings screen reads every value back from the store.
        activity = Host.openSettings().get()
        assertEquals(listOf(false, true, false, true, false),
            listOf(R.id.switch_javascript, R.id.switch_desktop_ua, R.id.switch_adblock, R.id.switch_webview_remote_debug,
                R.id.switch_update_via_ech).map { v<SwitchMaterial>(it).isChecked })
        assertEquals(listOf(SearchEngineId.DUCKDUCKGO.ordinal, DarkModePreference.OFF.ordinal),
            listOf(R.id.spinner_search_engine, R.id.spinner_dark_mode).map { v<android.widget.Spinner>(it).selectedItemPosition })
        // Shown as one host per line, a.example before b.example, not in the order typed.
        assertEquals("a.example\nb.example", v<TextView>(R.id.edit_adblock_whitelist).text.toString())
        assertEquals("https://dns.example/q", v<TextView>(R.id.edit_doh_url).text.toString())
    }

    @Test
    fun settingsClearHistoryCookiesAndCache() {
        runBlocking { repo.addHistory("https://a.example/", "A") }
        CookieManager.getInstance().setCookie("https://a.example/", "k=v")
        // A file in the cache folder, which clearing the cache has to remove.
        val cached = File(Host.app.cacheDir, "page.bin").apply { writeText("x") }
        val activity = Host.openSettings().get()
        activity.findViewById<View>(R.id.button_clear_history).performClick()
        // History is cleared off the main thread, and its toast marks the clearing as done.
        Host.idleUntil { ShadowToast.getTextOfLatestToast() == Host.app.getString(R.string.history_cleared_toast) }
        assertEquals(0, history().size)
        // The cookie store is read only once the clearing, on another thread, is done.
        activity.findViewById<View>(R.id.button_clear_cookies).performClick()
        Host.idleUntil { Host.settled(activity) }
        assertNull(CookieManager.getInstance().getCookie("https://a.example/"))
        activity.findViewById<View>(R.id.button_clear_cache).performClick()
        Host.idleUntil { Host.settled(activity) }
        assertFalse(cached.exists())
    }
}
