/*
 * Refreshes home shortcuts with the given bookmarks; skipped while homeShortcutAdapter is null.
 */
package com.renviro.app

import com.renviro.app.data.BookmarkEntity

internal fun MainActivity.applyHomeShortcuts(
    shortcuts: List<BookmarkEntity>,
) {
    homeShortcutAdapter?.setItems(shortcuts)
    homeShortcutAdapter?.notifyDataSetChanged()
}
