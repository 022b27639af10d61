/*
 * Asks AppUpdateHelper to fetch an update and launch it if needed.
 */
package com.renviro.app

import com.renviro.app.update.AppUpdateHelper

internal suspend fun MainActivity.fetchAppUpdate() {
    AppUpdateHelper.fetchAndLaunchIfNeeded(this, true)
}
