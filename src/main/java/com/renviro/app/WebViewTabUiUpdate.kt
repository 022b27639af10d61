package com.renviro.app

/**
 * Forwards every tab UI update to the activity with its arguments unchanged.
 */
internal class WebViewTabUiUpdate(private val receiver: MainActivity) : (String, Boolean, String?) -> Unit {
    override fun invoke(p1: String, p2: Boolean, p3: String?) {
        receiver.onTabUiUpdateFromClient(p1, p2, p3)
    }
}
