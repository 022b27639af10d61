package com.renviro.app

/**
 * Passes both strings to onHistoryCommit in the order received.
 */
internal class WebViewHistoryCommit(private val receiver: MainActivity) : (String, String?) -> Unit {
    override fun invoke(p1: String, p2: String?) {
        receiver.onHistoryCommit(p1, p2)
    }
}
