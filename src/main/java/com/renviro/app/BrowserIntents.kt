/*
 * Holds the shared string keys for intent extras that carry an opened URL, parallel per-tab lists
 * of URLs, titles, ids and favicons, and tab indexes.
 */
package com.renviro.app

object BrowserIntents {
    const val EXTRA_OPEN_URL = "extra_open_url"
    const val EXTRA_TAB_URLS = "extra_tab_urls"
    const val EXTRA_TAB_TITLES = "extra_tab_titles"
    const val EXTRA_TAB_IDS = "extra_tab_ids"
    const val EXTRA_CURRENT_TAB_INDEX = "extra_current_tab_index"
    const val EXTRA_SELECTED_TAB_INDEX = "extra_selected_tab_index"
    const val EXTRA_CLOSE_TAB_INDEX = "extra_close_tab_index"
    const val EXTRA_TAB_FAVICONS = "extra_tab_favicons"
}
