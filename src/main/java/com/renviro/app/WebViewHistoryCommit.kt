/*
 * Function object that forwards each committed URL and title to the activity's onHistoryCommit.
 */
package com.renviro.app

internal class WebViewHistoryCommit(private val receiver: MainActivity) : (String, String?) -> Unit {
    override fun invoke(url: String, title: String?) {
        receiver.onHistoryCommit(url, title)
    }
}
