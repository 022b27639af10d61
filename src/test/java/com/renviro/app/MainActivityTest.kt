/*
 * Drives MainActivity through the address bar, its WebView client and incoming intents. Typed text
 * becomes a URL or a search with the stored engine, other schemes go to other apps, and page start
 * and finish update the bar, the progress bar and history. Ad blocking follows the settings,
 * JavaScript and the user agent come from settings, and intents open tabs. Settings are changed in
 * a real SettingsActivity through Host.inSettings, which pauses the browser and resumes it after;
 * each check then shows the change reaching the tab.
 */
package com.renviro.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.renviro.app.data.BrowserDataRepository
import com.renviro.app.data.SearchEngineId
import com.renviro.app.web.BrowserWebViewClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The browser screen: address bar, page lifecycle, ad blocking, settings taking effect, intents. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun tearDown() = Host.reset()

    /**
     * The URL last passed to loadUrl on the current tab's WebView, as Robolectric records it.
     */
    private fun loaded(main: MainActivity) = shadowOf(Host.currentWebView(main)).lastLoadedUrl

    @Test
    fun addressBarLoadsUrlsAndSearchesWithStoredEngine() {
        val main = Host.startMain()
        Host.go(main.get(), "example.com")
        assertEquals("https://example.com", loaded(main.get()))
        // The load carries an Accept-Language header.
        assertTrue(shadowOf(Host.currentWebView(main.get())).lastAdditionalHttpHeaders.containsKey("Accept-Language"))
        // A space makes the text a search: Google by default, with the space percent-encoded as
        // %20.
        Host.go(main.get(), "kotlin docs")
        assertEquals("https://www.google.com/search?q=kotlin%20docs", loaded(main.get()))
        // Bing is chosen and stored in Settings; after coming back, the same text searches with
        // Bing.
        Host.inSettings(main) {
            it.findViewById<Spinner>(R.id.spinner_search_engine).setSelection(SearchEngineId.BING.ordinal)
        }
        Host.go(main.get(), "kotlin docs")
        assertEquals("https://www.bing.com/search?q=kotlin%20docs", loaded(main.get()))
    }

    @Test
    fun otherSchemesGoToOtherApps() {
        val main = Host.startMain().get()
        // A non-web scheme starts ACTION_VIEW on that URI, and the tab stays on about:blank.
        Host.go(main, "market://details?id=x")
        val started = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "market://details?id=x", started.action to started.dataString)
        assertEquals("about:blank", loaded(main))
        val webView = Host.currentWebView(main)
        // An intent: URL that names a component.
        val named = "intent:#Intent;component=com.renviro.app/.EchLogActivity;end"
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, Host.request(named, mainFrame = true)))
        val fromPage = shadowOf(main).nextStartedActivity
        // The started intent has its component removed and the BROWSABLE category added.
        assertEquals(null to true, fromPage.component to fromPage.hasCategory(Intent.CATEGORY_BROWSABLE))

        shadowOf(Host.app).checkActivities(true)
        Host.go(main, "unknownapp://x")
        assertEquals(main.getString(R.string.external_app_not_found), ShadowToast.getTextOfLatestToast())
        // Nothing handles the zxing scheme, so the client loads the percent-decoded
        // browser_fallback_url in the tab and returns true.
        val link = "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end"
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, Host.request(link, mainFrame = true)))
        assertEquals("https://fallback.example/", loaded(main))
        // An https URL stays in the WebView: false.
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, Host.request("https://a.example/")))
    }

    @Test
    fun pageLifecycleUpdatesUiAndHistory() {
        val main = Host.startMain().get()
        Host.go(main, "https://page.example/")
        val webView = Host.currentWebView(main)
        val client = shadowOf(webView).webViewClient
        val progress = main.findViewById<View>(R.id.page_progress)
        // The client is called directly, as the engine would; start puts the URL in the bar and
        // shows progress, and finish hides it.
        client.onPageStarted(webView, "https://page.example/", null)
        assertEquals("https://page.example/", main.findViewById<EditText>(R.id.address_bar).text.toString())
        assertEquals(View.VISIBLE, progress.visibility)
        client.onPageFinished(webView, "https://page.example/")
        assertEquals(View.GONE, progress.visibility)
        val repo = BrowserDataRepository(main, BrowserApp.getInstance().database)
        // The visit is written off the main thread, so the test waits for it before reading the
        // single entry.
        Host.idleUntil { runBlocking { repo.listHistory(10) }.isNotEmpty() }
        val visit = runBlocking { repo.listHistory(10) }.single()
        // The title is the one the engine reports for the page (Robolectric's WebView reports its URL).
        assertEquals("https://page.example/" to webView.title, visit.url to visit.title)
    }

    @Test
    fun adsBlockedUnlessExceptedWhitelistedOrSwitchedOff() {
        val main = Host.startMain()
        Host.go(main.get(), "https://news.example/")
        val webView = Host.currentWebView(main.get())
        val client = shadowOf(webView).webViewClient as BrowserWebViewClient
        // POST requests skip the ECH proxy, so an allowed one comes back as null (the WebView loads it).
        fun intercept(url: String) = client.shouldInterceptRequest(webView, Host.request(url, "POST"))
        // Blocking starts only once the block list is ready; the first non-null answer for the ad
        // URL marks that.
        Host.idleUntil { intercept("https://ads.example/banner.js") != null }
        val blocked = intercept("https://ads.example/banner.js")!!
        // A blocked request gets a 200 response with an empty body.
        assertEquals(200 to 0, blocked.statusCode to blocked.data.available())
        // A path under allowed/ on the ad host passes, and so does the page's own host.
        assertNull(intercept("https://ads.example/allowed/ok.js"))
        assertNull(intercept("https://news.example/story.js"))

        // Whitelisting news.example, the host of the open page, lets the ad from ads.example
        // through.
        Host.inSettings(main) { it.findViewById<TextView>(R.id.edit_adblock_whitelist).text = "news.example" }
        assertNull(intercept("https://ads.example/banner.js"))
        // With the whitelist cleared but blocking switched off, the ad still passes.
        Host.inSettings(main) {
            it.findViewById<TextView>(R.id.edit_adblock_whitelist).text = ""
            it.findViewById<SwitchMaterial>(R.id.switch_adblock).performClick()
        }
        assertNull(intercept("https://ads.example/banner.js"))
    }

    @Test
    fun javaScriptAndDesktopUserAgentFromSettings() {
        val main = Host.startMain()
        val settings = Host.currentWebView(main.get()).settings
        // JavaScript is on by default; the mobile agent is kept for comparison.
        assertTrue(settings.javaScriptEnabled)
        val mobileAgent = settings.userAgentString
        Host.inSettings(main) {
            it.findViewById<SwitchMaterial>(R.id.switch_javascript).performClick()
            it.findViewById<SwitchMaterial>(R.id.switch_desktop_ua).performClick()
        }
        assertFalse(settings.javaScriptEnabled)
        // After coming back, the same settings object shows JavaScript off and a different agent
        // containing X11.
        assertTrue(settings.userAgentString != mobileAgent && settings.userAgentString.contains("X11"))
    }

    @Test
    fun viewIntentAndOpenUrlExtraOpenTabs() {
        // A VIEW intent at launch opens its URL in a tab.
        val main = Host.startMain(Intent(Intent.ACTION_VIEW, Uri.parse("https://view.example/")))
        assertEquals("https://view.example/", loaded(main.get()))
        // onNewIntent with EXTRA_OPEN_URL, the extra the history screen sends, loads that URL.
        main.newIntent(Intent(Host.app, MainActivity::class.java).putExtra(BrowserIntents.EXTRA_OPEN_URL, "https://hist.example/"))
        assertEquals("https://hist.example/", loaded(main.get()))
        // Each intent opens a new tab after the first blank one, three tabs in all.
        assertEquals(listOf("about:blank", "https://view.example/", "https://hist.example/"), main.get().session.tabs.map { it.url })
    }
}
