package com.renviro.app

import com.renviro.app.adblock.DefaultAdBlockEngine
import com.renviro.app.adblock.EasyListRuleCompiler
import com.renviro.app.adblock.SiteWhitelistStore
import com.renviro.app.core.BrowserSession
import com.renviro.app.core.BrowserTab
import com.renviro.app.core.UrlUtils
import com.renviro.app.data.SearchEngineId
import com.renviro.app.update.AppUpdateHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: tabs, URLs, the whitelist, the rule compiler and engine, update JSON. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun tab(url: String) = BrowserTab(url = url, title = "")

    @Test
    fun sessionKeepsCurrentTabAndLastTab() {
        val s = BrowserSession()
        val a = s.newTab("https://a.example")
        s.newTab("https://b.example")
        val c = s.newTab("https://c.example")
        assertTrue(s.closeTabAt(1))
        assertEquals(c.id, s.currentTab().id)
        assertTrue(s.closeTabAt(1))
        assertEquals(a.id, s.currentTab().id)
        assertFalse(s.closeTabAt(0))
        s.replaceTabsFromPersistence(listOf(tab("x"), tab("y"), tab("z")), 5)
        assertEquals(2, s.currentTabIndex)
        s.replaceTabsFromPersistence(emptyList(), 3)
        assertEquals(listOf(UrlUtils.homePageUrl()), s.tabs.map { it.url })
    }

    @Test
    fun addressTextBecomesUrlOrSearch() {
        val g = SearchEngineId.GOOGLE
        assertEquals("https://example.com", UrlUtils.normalizeUrlOrSearch(" example.com ", g))
        assertEquals("http://x.example/a", UrlUtils.normalizeUrlOrSearch("http://x.example/a", g))
        assertEquals("https://www.bing.com/search?q=kotlin%20docs",
            UrlUtils.normalizeUrlOrSearch("kotlin docs", SearchEngineId.BING))
        assertEquals("https://duckduckgo.com/?q=kotlin", UrlUtils.normalizeUrlOrSearch("kotlin", SearchEngineId.DUCKDUCKGO))
        assertEquals("market://details?id=x", UrlUtils.normalizeUrlOrSearch("market://details?id=x", g))
        assertEquals("https://localhost:8080", UrlUtils.normalizeUrlOrSearch("localhost:8080", g))
        assertEquals("https://dev.example:8443/a", UrlUtils.normalizeUrlOrSearch("dev.example:8443/a", g))
        assertTrue(UrlUtils.normalizeUrlOrSearch("JavaScript:alert(1)", g).startsWith("https://www.google.com/search?q="))
        assertEquals(UrlUtils.homePageUrl(), UrlUtils.normalizeUrlOrSearch("  ", g))
    }

    @Test
    fun whitelistParsesSerializesAndMatchesSubdomains() {
        val set = SiteWhitelistStore.parseStored("a.com; B.com\nc.org ,")
        assertEquals(setOf("a.com", "b.com", "c.org"), set)
        assertEquals(set, SiteWhitelistStore.parseStored(SiteWhitelistStore.serialize(set)))
        assertEquals("a.com\nb.com\nc.org", SiteWhitelistStore.serialize(set))
        assertTrue(SiteWhitelistStore.isDocumentSiteWhitelisted("ads.a.com", set))
        assertFalse(SiteWhitelistStore.isDocumentSiteWhitelisted("bada.com", set))
        assertFalse(SiteWhitelistStore.isDocumentSiteWhitelisted(null, set))
    }

    @Test
    fun compilerAndEngineBlockWithExceptionsFirst() {
        val rules = EasyListRuleCompiler.compile(
            """
            [Adblock Plus 2.0]
            ! comment ||comment.example^
            ||ads.example^${'$'}third-party
            ||tracker.example/pixel
            |https://banner.example/
            /\/adserver\/[0-9]+\.js/
            popads.example
            @@||ads.example/allowed/
            @@||good.ads.example^
            example.com##.ad-banner
            """.trimIndent(),
        )
        assertEquals(setOf("ads.example", "popads.example"), rules.blockDomains)
        assertEquals(setOf("good.ads.example"), rules.exceptionDomains)
        val engine = DefaultAdBlockEngine().apply { setCompiledRules(rules) }
        fun blocked(url: String) = engine.shouldBlock(url, null, false, null)
        assertTrue(blocked("https://ads.example/x.js"))
        assertTrue(blocked("http://cdn.ads.example/x.js"))
        assertFalse(blocked("https://badads.example/x.js"))
        assertFalse(blocked("https://ads.example/allowed/x.js"))
        assertFalse(blocked("https://good.ads.example/x.js"))
        assertTrue(blocked("http://tracker.example/pixel?id=1"))
        assertFalse(blocked("http://tracker.example/other"))
        assertTrue(blocked("https://banner.example/top.png"))
        assertTrue(blocked("https://cdn.example/adserver/42.js"))
        assertTrue(blocked("https://www.popads.example/"))
        assertFalse(blocked("https://comment.example/"))
        assertFalse(blocked("ftp://ads.example/x"))
    }

    @Test
    fun updateJsonFieldNamesAndMissingFields() {
        val a = AppUpdateHelper.parseUpdateJson(
            """{"data":{"apkVersionCode":4,"apkUrl":"https://u.example/a.apk","apkVersionName":"1.0.4","apkMd5":"ab"}}""",
        )!!
        assertEquals(4, a.apkVersionCode)
        assertEquals("1.0.4", a.apkVersionName)
        assertEquals("ab", a.apkMd5)
        val b = AppUpdateHelper.parseUpdateJson(
            """{"versionCode":5,"url":"https://u.example/b.apk","versionName":"2","changelog":"c","forcedUpgrade":true}""",
        )!!
        assertEquals(listOf(5, "https://u.example/b.apk", "2", "c", null, true),
            listOf(b.apkVersionCode, b.apkUrl, b.apkVersionName, b.apkDescription, b.apkMd5, b.forceUpdate))
        assertNull(AppUpdateHelper.parseUpdateJson("""{"apkUrl":"https://u.example/a.apk"}"""))
        assertNull(AppUpdateHelper.parseUpdateJson("""{"versionCode":4,"apkUrl":"  "}"""))
        assertNull(AppUpdateHelper.parseUpdateJson("not json"))
    }
}
