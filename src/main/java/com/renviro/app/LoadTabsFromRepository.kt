package com.renviro.app

import com.renviro.app.core.BrowserTab

/**
 * Returns the saved tabs and the index of the selected one, as dataRepo.loadTabs gives them.
 */
internal suspend fun MainActivity.loadTabsFromRepository(): Pair<List<BrowserTab>, Int> = dataRepo.loadTabs()
