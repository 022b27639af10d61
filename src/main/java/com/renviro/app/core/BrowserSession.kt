/*
 * Keeps the in-memory tab list, the selected index and the address-bar search engine. currentTab
 * first adds a blank home tab if the list is empty, so there is always a tab to show. Opening or
 * adding a tab selects it, and closing one moves the index so it still points at a valid tab.
 */
package com.renviro.app.core

import com.renviro.app.data.SearchEngineId

/**
 * 标签集合 + 当前索引（内存）。
 */
class BrowserSession(
    initialSearchEngine: SearchEngineId = SearchEngineId.GOOGLE,
) {
    private val _tabs: MutableList<BrowserTab> = mutableListOf()
    /**
     * toList returns a copy, so callers cannot change the list out from under currentTabIndex.
     */
    val tabs: List<BrowserTab> get() = _tabs.toList()

    var currentTabIndex: Int = 0
        private set

    /** 地址栏搜索所用的默认搜索引擎 */
    var searchEngine: SearchEngineId = initialSearchEngine
        private set

    fun updateSearchEngine(engine: SearchEngineId) {
        searchEngine = engine
    }

    fun ensureAtLeastOneTab() {
        if (_tabs.isEmpty()) {
            val home = UrlUtils.homePageUrl()
            _tabs.add(BrowserTab(url = home, title = ""))
            currentTabIndex = 0
        }
    }

    fun currentTab(): BrowserTab {
        ensureAtLeastOneTab()
        return _tabs[currentTabIndex.coerceIn(0, _tabs.lastIndex)]
    }

    fun indexOf(tabId: String): Int = _tabs.indexOfFirst { it.id == tabId }

    fun findTabById(tabId: String): BrowserTab? = _tabs.find { it.id == tabId }

    fun newTab(initialUrl: String? = null): BrowserTab {
        val url = initialUrl?.takeIf { it.isNotBlank() } ?: UrlUtils.homePageUrl()
        val tab = BrowserTab(url = url, title = "")
        _tabs.add(tab)
        currentTabIndex = _tabs.lastIndex
        return tab
    }

    /**
     * 末尾增加一条已构造的标签；并切换到该项。
     */
    fun addTab(tab: BrowserTab) {
        _tabs.add(tab)
        currentTabIndex = _tabs.lastIndex
    }

    /**
     * 关闭指定索引；若只剩一个标签则不允许关闭。
     * @return 是否成功关闭
     */
    fun closeTabAt(index: Int): Boolean {
        // Refusing to close the last tab keeps the list non-empty.
        if (_tabs.size <= 1) return false
        if (index !in _tabs.indices) return false
        _tabs.removeAt(index)
        when {
            // Example with tabs 0..2: if 2 is selected and 2 is closed, the size drops to 2 and
            // the index falls back to 1. If 2 is selected and 0 is closed, the index shifts to 1
            // and stays on the same tab. Closing a selected tab in the middle leaves the index on
            // the tab that moved into its place.
            currentTabIndex >= _tabs.size -> currentTabIndex = _tabs.lastIndex
            index < currentTabIndex -> currentTabIndex -= 1
        }
        return true
    }

    fun closeTabById(tabId: String): Boolean {
        val i = indexOf(tabId)
        if (i < 0) return false
        return closeTabAt(i)
    }

    fun selectTabAt(index: Int): Boolean {
        if (index !in _tabs.indices) return false
        currentTabIndex = index
        return true
    }

    fun selectTabById(tabId: String): Boolean {
        val i = indexOf(tabId)
        if (i < 0) return false
        currentTabIndex = i
        return true
    }

    /**
     * 持久化恢复：以给定标签列表覆盖当前集合。
     */
    fun replaceTabsFromPersistence(restored: List<BrowserTab>, selectedIndex: Int) {
        _tabs.clear()
        _tabs.addAll(restored)
        if (_tabs.isEmpty()) {
            ensureAtLeastOneTab()
            return
        }
        // A saved index that is out of range is clamped, so 5 with three tabs selects tab 2.
        currentTabIndex = selectedIndex.coerceIn(0, _tabs.lastIndex)
    }
}
