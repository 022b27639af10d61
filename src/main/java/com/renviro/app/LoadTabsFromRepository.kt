package com.renviro.app

import com.renviro.app.core.BrowserTab

/**
 * Returns whatever dataRepo.loadTabs gives: a tab list paired with an Int.
 */
internal suspend fun MainActivity.loadTabsFromRepository(): Pair<List<BrowserTab>, Int> = dataRepo.loadTabs()
