/*
 * Persists browser state in two stores. Open tabs go to Room through the tab DAO, with each tab's
 * list position saved as its sortOrder. The selected tab index is kept separately in a preferences
 * DataStore. saveTabs and loadTabs are a matching pair: loadTabs rebuilds tabs from the stored
 * rows and clamps the stored index to fit them. History and bookmarks are passed to their DAOs
 * with the current time stamped on insert, and cookies are cleared through the WebView
 * CookieManager.
 */
package com.renviro.app.data

import android.content.Context
import android.webkit.CookieManager
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.renviro.app.core.BrowserTab
import kotlinx.coroutines.flow.first

private val Context.sessionDataStore by preferencesDataStore(name = "browser_session")

class BrowserDataRepository(context: Context, private val db: AppDatabase) {
    private val appContext = context.applicationContext
    private val sessionDs = appContext.sessionDataStore
    private val tabDao = db.tabDao()
    private val historyDao = db.historyDao()
    private val bookmarkDao = db.bookmarkDao()

    private object SessionKeys {
        val CURRENT_TAB_INDEX = intPreferencesKey("current_tab_index")
    }

    suspend fun saveTabs(tabs: List<BrowserTab>, currentIndex: Int) {
        // Clearing first drops tabs missing from the new list, so the table holds exactly the
        // given tabs afterwards.
        tabDao.clearAll()
        val entities = tabs.mapIndexed { index, t ->
            TabEntity(
                id = t.id,
                url = t.url,
                title = t.title,
                sortOrder = index
            )
        }
        // An empty list leaves the table empty, and the upsert call is skipped.
        if (entities.isNotEmpty()) {
            tabDao.upsertAll(entities)
        }
        // A negative index, such as -1, is stored as 0.
        sessionDs.edit { prefs ->
            prefs[SessionKeys.CURRENT_TAB_INDEX] = currentIndex.coerceAtLeast(0)
        }
    }

    suspend fun loadTabs(): Pair<List<BrowserTab>, Int> {
        val tabEntities = tabDao.listAll()
        val prefs = sessionDs.data.first()
        // If no index has been saved yet, the first tab is selected.
        val idx = prefs[SessionKeys.CURRENT_TAB_INDEX] ?: 0
        // With no stored tabs, the index is 0 whatever value was saved.
        return if (tabEntities.isEmpty()) {
            emptyList<BrowserTab>() to 0
        } else {
            val tabs = tabEntities.map { e ->
                BrowserTab(
                    id = e.id,
                    url = e.url,
                    title = e.title
                )
            }
            // Keeps the index inside the loaded list: a stored 5 with 3 tabs gives 2.
            val safeIndex = idx.coerceIn(0, (tabs.size - 1).coerceAtLeast(0))
            tabs to safeIndex
        }
    }

    suspend fun addHistory(url: String, title: String) {
        historyDao.insert(
            HistoryEntity(
                url = url,
                title = title,
                visitedAt = System.currentTimeMillis()
            )
        )
    }

    suspend fun listHistory(limit: Int): List<HistoryEntity> = historyDao.listRecent(limit)

    suspend fun clearHistory() = historyDao.clearAll()

    suspend fun deleteHistoryEntry(id: Long) = historyDao.deleteById(id)

    suspend fun listBookmarks(): List<BookmarkEntity> = bookmarkDao.listAll()

    // Because the DAO ignores conflicts, bookmarking a url twice keeps its first title and
    // timestamp.
    suspend fun addBookmark(url: String, title: String) {
        bookmarkDao.insert(
            BookmarkEntity(
                url = url,
                title = title,
                createdAt = System.currentTimeMillis()
            )
        )
    }

    suspend fun clearBookmarks() = bookmarkDao.clearAll()

    suspend fun clearCookies(webViewCookieManager: CookieManager) {
        // Passing null means no callback is run, and flush then writes the cookie store's current
        // state to persistent storage.
        webViewCookieManager.removeAllCookies(null)
        webViewCookieManager.flush()
    }
}
