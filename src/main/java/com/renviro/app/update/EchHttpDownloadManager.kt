package com.renviro.app.update

import android.content.Context
import com.azhon.appupdate.base.BaseHttpDownloadManager
import com.renviro.app.ech.EchProxy
import java.io.File

/**
 * Downloads the update APK through the local ECH proxy into [path].
 */
class EchHttpDownloadManager(private val path: String, private val context: Context) : BaseHttpDownloadManager() {
    override fun download(apkUrl: String, apkName: String): File {
        val conn = EchProxy.openHttpGetThroughProxy(apkUrl, context)
        try {
            if (conn.responseCode !in 200..299) throw java.io.IOException("HTTP ${conn.responseCode} for $apkUrl")
            val file = File(path, apkName)
            conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            return file
        } finally {
            conn.disconnect()
        }
    }
}
