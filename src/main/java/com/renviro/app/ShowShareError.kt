/*
 * Toasts the error message, falling back to a share-failure string if null.
 */
package com.renviro.app

import android.widget.Toast

internal fun MainActivity.showShareError(e: Throwable) {
    Toast.makeText(
        this,
        e.message ?: getString(R.string.image_share_failed),
        Toast.LENGTH_LONG,
    ).show()
}
