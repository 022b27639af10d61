package com.renviro.app

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renviro.app.data.BrowserDataRepository
import com.renviro.app.ui.TabListActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabsBookmarksTest {
    @After
    fun tearDown() = Host.reset()

    private fun chips(main: MainActivity) = main.findViewById<LinearLayout>(R.id.tab_strip)
    private fun chipTitles(main: MainActivity) =
        (0 until chips(main).childCount).map { chips(main).getChildAt(it).findViewById<TextView>(R.id.tab_title).text.toString() }

    private fun threeTabs(main: MainActivity) {
        Host.go(main, "https://one.example/")
        shadowOf(main).clickMenuItem(R.id.menu_new_tab)
        Host.go(main, "https://two.example/")
        shadowOf(main).clickMenuItem(R.id.menu_new_tab)
        Host.go(main, "https://three.example/")
    }

    @Test
    fun chipStripSelectsAndClosesTabs() {
        val main = Host.startMain().get()
        threeTabs(main)
        assertEquals(listOf("https://one.example/", "https://two.example/", "https://three.example/"), chipTitles(main))
        val third = main.session.currentTab()
        chips(main).getChildAt(1).findViewById<View>(R.id.tab_close).performClick()
        assertEquals(third.id, main.session.currentTab().id)
        assertEquals(listOf("https://one.example/", "https://three.example/"), chipTitles(main))
        chips(main).getChildAt(0).performClick()
        assertEquals(0, main.session.currentTabIndex)
        assertEquals("https://one.example/", shadowOf(Host.currentWebView(main)).lastLoadedUrl)
        chips(main).getChildAt(1).findViewById<View>(R.id.tab_close).performClick()
        chips(main).getChildAt(0).findViewById<View>(R.id.tab_close).performClick()
        assertEquals(listOf("https://one.example/"), chipTitles(main))
    }

    @Test
    fun tabListScreenSelectsAndCloses() {
        val main = Host.startMain().get()
        threeTabs(main)
        fun pick(rowClick: (RecyclerView) -> Unit) {
            shadowOf(main).clickMenuItem(R.id.menu_tabs)
            val request = shadowOf(main).nextStartedActivityForResult
            val list = Robolectric.buildActivity(TabListActivity::class.java, request.intent).setup().get()
            val rows = list.findViewById<RecyclerView>(R.id.recycler).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
            assertEquals(main.session.tabs.size, rows.adapter!!.itemCount)
            rowClick(rows)
            assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
            shadowOf(main).receiveResult(request.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        }
        pick { rows ->
            val row = rows.findViewHolderForAdapterPosition(1)!!.itemView
            assertEquals("https://two.example/", row.findViewById<TextView>(R.id.tab_row_title).text.toString())
            row.performClick()
        }
        assertEquals(1, main.session.currentTabIndex)
        pick { it.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tab_row_close).performClick() }
        assertEquals(listOf("https://two.example/", "https://three.example/"), main.session.tabs.map { it.url })
        assertEquals("https://two.example/", main.session.currentTab().url)
    }

    @Test
    fun tabsComeBackAfterRestart() {
        val first = Host.startMain()
        threeTabs(first.get())
        chips(first.get()).getChildAt(1).performClick()
        first.pause().stop().destroy()
        val main = Host.startMain().get()
        assertEquals(listOf("https://one.example/", "https://two.example/", "https://three.example/"), main.session.tabs.map { it.url })
        assertEquals(1, main.session.currentTabIndex)
        assertEquals("https://two.example/", shadowOf(Host.currentWebView(main)).lastLoadedUrl)
    }

    @Test
    fun bookmarksShowOnHomePageAndOpen() {
        val main = Host.startMain().get()
        Host.go(main, "https://saved.example/")
        val repo = BrowserDataRepository(main, BrowserApp.getInstance().database)
        repeat(2) {
            shadowOf(main).clickMenuItem(R.id.menu_add_bookmark)
            Host.idleUntil { runBlocking { repo.listBookmarks() }.isNotEmpty() }
        }
        assertEquals(1, runBlocking { repo.listBookmarks() }.size)
        shadowOf(main).clickMenuItem(R.id.menu_new_tab)
        val shortcuts = main.findViewById<RecyclerView>(R.id.home_shortcuts)
        Host.idleUntil { shortcuts.adapter!!.itemCount == 1 }
        assertEquals(View.VISIBLE, shortcuts.visibility)
        shortcuts.measure(0, 0)
        shortcuts.layout(0, 0, 1000, 2000)
        val row = shortcuts.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("https://saved.example/", row.findViewById<TextView>(R.id.shortcut_title).text.toString())
        val homeTab = main.session.currentTab()
        row.performClick()
        assertSame(homeTab, main.session.currentTab())
        assertEquals("https://saved.example/", shadowOf(Host.currentWebView(main)).lastLoadedUrl)
        assertEquals(View.GONE, shortcuts.visibility)
    }
}
