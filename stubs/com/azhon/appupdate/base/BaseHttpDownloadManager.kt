// Stand-in for the app-update library (com.azhon.appupdate, not served by any registry reached
// here): the base of the HTTP part that DownloadManager.Builder.httpManager takes.
package com.azhon.appupdate.base

import java.io.File
import java.io.IOException

abstract class BaseHttpDownloadManager {
    /** Fetches [apkUrl] into a file named [apkName] and returns that file; blocks until done. */
    @Throws(IOException::class)
    abstract fun download(apkUrl: String, apkName: String): File
}
