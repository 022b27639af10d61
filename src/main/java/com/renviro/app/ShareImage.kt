/*
 * Shares an image file through a system chooser, exposing it as a content URI via FileProvider.
 */
package com.renviro.app

import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

internal fun MainActivity.shareImage(file: File, mime: String) {
    val uri = FileProvider.getUriForFile(this, "${packageName}.fileProvider", file)
    startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                // Grants the chosen app temporary read access to the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            getString(R.string.image_menu_share),
        ),
    )
}
