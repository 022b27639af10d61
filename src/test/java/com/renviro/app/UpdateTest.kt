package com.renviro.app

import android.content.Intent
import com.renviro.app.data.SettingsRepository
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.MessageDigest

/** "Check for update" from the menu, with the update server behind the ech stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private var server: HttpServer? = null
    private val apk = ByteArray(50_000) { (it * 31).toByte() }
    private val md5 = MessageDigest.getInstance("MD5").digest(apk).joinToString("") { "%02x".format(it) }

    @After
    fun tearDown() {
        server?.stop(0)
        Host.reset()
    }

    private fun serve(json: String) {
        server = Host.serve { ex ->
            val body = if (ex.requestURI.path == "/standard.json") json.toByteArray() else apk
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
        }
    }

    private fun checkForUpdate(): MainActivity {
        Host.installNativeLibraries()
        val main = Host.startMain().get()
        Host.runStartedServices()
        Host.idleUntil { com.renviro.app.ech.EchDaemonService.logLines().isNotEmpty() }
        shadowOf(main).clickMenuItem(R.id.menu_check_update)
        return main
    }

    private fun toastAfterCheck(expected: String) {
        checkForUpdate()
        Host.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(expected, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        serve("""{"versionCode":4,"versionName":"1.0.4","apkUrl":"https://update.example/app.apk","md5":"$md5"}""")
        val main = checkForUpdate()
        var installer: Intent? = null
        Host.idleUntil { shadowOf(main).nextStartedActivity?.also { installer = it } != null }
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", installer!!.action to installer!!.type)
        assertEquals("content", installer!!.data!!.scheme)
        val file = File(main.externalCacheDir ?: main.cacheDir, "browser_upgrade.apk")
        assertTrue(file.readBytes().contentEquals(apk))
    }

    @Test
    fun sameVersionIsLatest() {
        serve("""{"versionCode":3,"apkUrl":"https://update.example/app.apk"}""")
        toastAfterCheck(Host.app.getString(R.string.update_already_latest))
    }

    @Test
    fun malformedJsonIsAParseError() {
        serve("""{"versionCode":""")
        toastAfterCheck(Host.app.getString(R.string.update_check_parse_error))
    }

    @Test
    fun serverDownIsANetworkError() {
        checkForUpdate()
        Host.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(Host.app.getString(R.string.update_check_network_error, "")))
    }

    @Test
    fun withoutEchTheJsonIsFetchedDirectly() {
        serve("""{"versionCode":4,"apkUrl":"https://update.example/app.apk"}""")
        runBlocking { SettingsRepository(Host.app).setUseEchForAppUpdate(false) }
        checkForUpdate()
        Host.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(Host.app.getString(R.string.update_check_network_error, "")))
    }
}
