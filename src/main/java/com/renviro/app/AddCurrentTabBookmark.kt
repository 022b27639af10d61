/*
 * Bookmarks the current tab, falling back to its URL as title.
 */
package com.renviro.app

internal suspend fun MainActivity.addCurrentTabBookmark() {
    val tab = session.currentTab()
    dataRepo.addBookmark(tab.url, tab.title.ifBlank { tab.url })
}
