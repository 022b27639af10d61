/*
 * Function object forwarding tab id, loading flag and committed URL to onTabUiUpdateFromClient on
 * the activity.
 */
package com.renviro.app

internal class WebViewTabUiUpdate(private val receiver: MainActivity) : (String, Boolean, String?) -> Unit {
    override fun invoke(tabId: String, loading: Boolean, committedUrl: String?) {
        receiver.onTabUiUpdateFromClient(tabId, loading, committedUrl)
    }
}
