/*
 * Finds where to check for an app update, fetches the response over HTTP, and turns either a
 * custom JSON document or a GitHub latest-release response into an UpdatePayload. The response
 * goes through the ECH proxy first when the user setting asks for it and the URL is https. Each
 * flow reads that setting once, then does network work and parsing on the IO dispatcher. It
 * switches to Main for every toast and for launchDownload. The installed version is fixed in the
 * code as versionCode 3 and versionName "1.0.3", and the only shared state is downloadManager.
 */
package com.renviro.app.update

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.azhon.appupdate.manager.DownloadManager
import com.renviro.app.R
import com.renviro.app.data.SettingsRepository
import com.renviro.app.ech.EchProxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 更新检查：
 * - 优先 `update_check_json_url`（完整 JSON URL）；
 * - 否则 `update_check_base_url` + `/standard.json`；
 * - 若配置 **`update_github_repo`**（`owner/repo`），且未配置上述任一项，则使用 **GitHub Releases API** 解析 `tag_name` 与 `.apk` 资源。
 *
 * JSON 解析失败或 GitHub 解析失败：不弹窗下载。
 */
object AppUpdateHelper {

    private const val TAG = "AppUpdateHelper"

    /**
     * Holds the last started download manager so the next launchDownload can release it; it stays
     * null until the first download.
     */
    private var downloadManager: DownloadManager? = null

    /** GitHub REST API 请求使用的 Accept 头 */
    private const val GITHUB_API_ACCEPT = "application/vnd.github+json"

    /**
     * 与 [fetchAndLaunchIfNeeded] 一致：优先 **`update_check_json_url`**；否则 **`update_check_base_url` + `/standard.json`**。
     */
    fun resolveUpdateJsonUrl(context: Context): String {
        // The full JSON URL wins over the base URL; both are trimmed, and an empty result means no
        // JSON source is configured.
        val direct = context.getString(R.string.update_check_json_url).trim()
        if (direct.isNotEmpty()) return direct

        val base = context.getString(R.string.update_check_base_url).trim().trimEnd('/')
        if (base.isEmpty()) return ""

        return "$base/standard.json"
    }

    /** 是否配置了可用的检查来源（JSON 或 GitHub） */
    fun hasUpdateConfiguration(context: Context): Boolean {
        // Uses the same precedence as fetchAndLaunchIfNeeded, so a malformed GitHub repo value on
        // its own counts as unconfigured.
        if (resolveUpdateJsonUrl(context).isNotEmpty()) return true
        val github = context.getString(R.string.update_github_repo).trim()
        return github.isNotEmpty() && isValidGithubRepo(github)
    }

    /**
     * @param showNewerToast true 时已是最新版本也会提示
     */
    suspend fun fetchAndLaunchIfNeeded(activity: Activity, showNewerToast: Boolean) {
        // A JSON source, when present, is used even if a valid GitHub repo is also set; with
        // neither, only a short toast is shown.
        val json = resolveUpdateJsonUrl(activity).trim()
        val github = activity.getString(R.string.update_github_repo).trim()

        when {
            json.isNotEmpty() -> runJsonUpdateFlow(activity, json, showNewerToast)
            github.isNotEmpty() && isValidGithubRepo(github) ->
                runGithubUpdateFlow(activity, github, showNewerToast)
            else -> {
                withContext(Dispatchers.Main) {
                    Toast.makeText(activity, R.string.update_check_url_missing, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private suspend fun runJsonUpdateFlow(activity: Activity, jsonUrl: String, showNewerToast: Boolean) {
        // The setting is read once before switching to IO and is passed on to launchDownload, so
        // the check and the download take the same route.
        val useEchUpdate = SettingsRepository(activity).settingsFlow.first().useEchForAppUpdate
        withContext(Dispatchers.IO) {
            runCatching {
                // Any exception here, including a non-2xx status from HttpURLConnection, lands in
                // onFailure and is shown with its message, or with an empty string when there is
                // none.
                fetchUpdateJsonUtf8(activity, jsonUrl, useEchUpdate)
            }.onSuccess { body ->
                val payload = parseUpdateJson(body)
                if (payload == null) {
                    Log.w(TAG, "JSON 解析失败或缺少 apkUrl / versionCode")
                    withContext(Dispatchers.Main) {
                        Toast.makeText(activity, R.string.update_check_parse_error, Toast.LENGTH_SHORT).show()
                    }
                    return@onSuccess
                }
                // 3 为当前安装版本的 versionCode
                if (payload.apkVersionCode <= 3) {
                    if (showNewerToast) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(activity, R.string.update_already_latest, Toast.LENGTH_SHORT).show()
                        }
                    }
                    return@onSuccess
                }
                withContext(Dispatchers.Main) {
                    launchDownload(activity, payload, showNewerToast, useEchUpdate)
                }
            }.onFailure { e ->
                Log.e(TAG, "检查更新失败", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.update_check_network_error, e.message ?: ""),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    private suspend fun runGithubUpdateFlow(activity: Activity, ownerRepo: String, showNewerToast: Boolean) {
        val useEchUpdate = SettingsRepository(activity).settingsFlow.first().useEchForAppUpdate
        // The GitHub REST API requires a User-Agent header, so one is built from the package name
        // and the installed versionName.
        val apiUrl = githubLatestReleaseApiUrl(ownerRepo)
        val userAgent = githubUserAgent(activity)
        withContext(Dispatchers.IO) {
            runCatching {
                fetchUpdateJsonUtf8(
                    activity,
                    apiUrl,
                    useEchUpdate,
                    accept = GITHUB_API_ACCEPT,
                    userAgent = userAgent,
                )
            }.onSuccess { body ->
                when (val result = parseGithubLatestRelease(body)) {
                    is GithubResult.Update -> withContext(Dispatchers.Main) {
                        launchDownload(activity, result.payload, showNewerToast, useEchUpdate)
                    }
                    // UpToDate stays silent unless the caller asked to hear it, while NoApk and
                    // Invalid always show a toast; only Update starts a download.
                    GithubResult.UpToDate -> {
                        if (showNewerToast) {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(activity, R.string.update_already_latest, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    GithubResult.NoApk -> withContext(Dispatchers.Main) {
                        Toast.makeText(activity, R.string.update_github_no_apk, Toast.LENGTH_LONG).show()
                    }
                    GithubResult.Invalid -> withContext(Dispatchers.Main) {
                        Toast.makeText(activity, R.string.update_check_parse_error, Toast.LENGTH_SHORT).show()
                    }
                }
            }.onFailure { e ->
                Log.e(TAG, "GitHub 检查更新失败", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.update_check_network_error, e.message ?: ""),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    private fun githubLatestReleaseApiUrl(ownerRepo: String): String {
        // With limit 2, everything after the first slash goes to the repo, and both parts are
        // trimmed, so " me / app " gives .../repos/me/app/releases/latest.
        val parts = ownerRepo.split("/", limit = 2)
        val owner = parts[0].trim()
        val repo = if (parts.size > 1) parts[1] else ""
        return "https://api.github.com/repos/$owner/${repo.trim()}/releases/latest"
    }

    private fun githubUserAgent(activity: Activity): String =
        "${activity.applicationContext.packageName}/1.0.3"

    private fun isValidGithubRepo(value: String): Boolean {
        // Exactly one slash is required: "a/b" passes, while "a", "a/" and "a/b/c" fail, and so
        // does an owner containing a space.
        val parts = value.split("/", limit = 3)
        if (parts.size != 2) return false
        val owner = parts[0].trim()
        val repo = parts[1].trim()
        return owner.isNotEmpty() && repo.isNotEmpty() && !owner.contains(' ') && !repo.contains('/')
    }

    /**
     * Outcome of parsing a latest-release response, so the caller can pick its reaction without
     * reading the JSON again.
     */
    private sealed class GithubResult {
        data class Update(val payload: UpdatePayload) : GithubResult()
        object UpToDate : GithubResult()
        object NoApk : GithubResult()
        object Invalid : GithubResult()
    }

    /** 解析 GitHub Releases latest API 返回的 JSON */
    private fun parseGithubLatestRelease(json: String): GithubResult = try {
        // A body with "message" but no "tag_name" is the GitHub error shape, such as a not-found
        // reply, and is reported as Invalid.
        val obj = JSONObject(json.trim())
        if (obj.optString("message").isNotEmpty() && !obj.has("tag_name")) {
            return GithubResult.Invalid
        }
        val tagName = obj.optString("tag_name").trim()
        if (tagName.isEmpty()) return GithubResult.Invalid

        // Only the first asset whose name ends in .apk is used, and its size falls back to 0 when
        // the field is missing.
        val assets = obj.optJSONArray("assets") ?: return GithubResult.NoApk
        var apkUrl: String? = null
        var apkSizeBytes = 0L
        for (i in 0 until assets.length()) {
            val asset = assets.getJSONObject(i)
            val name = asset.optString("name")
            if (name.endsWith(".apk", ignoreCase = true)) {
                apkUrl = asset.optString("browser_download_url").trim()
                apkSizeBytes = asset.optLong("size", 0L)
                break
            }
        }
        // The APK check runs before the version comparison, so a release without an APK reports
        // NoApk even when it is not newer.
        if (apkUrl.isNullOrEmpty()) return GithubResult.NoApk

        // "1.0.3" 为当前安装版本的 versionName
        if (compareSemverLoose(tagName, "1.0.3") <= 0) {
            return GithubResult.UpToDate
        }

        val body = obj.optString("body").trim()
        val releaseName = obj.optString("name").trim()
        // The changelog falls back from the release body to the release name, and then to the tag
        // itself.
        val changelog = when {
            body.isNotEmpty() -> body
            releaseName.isNotEmpty() -> releaseName
            else -> tagName
        }
        // The code is never below 4; a tag like "v1.0.4-42" yields 42, while "v1.1.0" yields 0 and
        // so becomes 4.
        val versionCode = maxOf(
            4,
            parseVersionCodeHintFromTag(tagName),
        )
        GithubResult.Update(
            UpdatePayload(
                apkVersionCode = versionCode,
                apkVersionName = normalizeVersionTag(tagName),
                apkUrl = apkUrl,
                apkSize = formatApkSizeBytes(apkSizeBytes),
                apkDescription = changelog.ifBlank { " " },
                apkMd5 = null,
                forceUpdate = false,
            ),
        )
    } catch (_: Throwable) {
        // Any parse error, such as an asset entry that is not an object, ends as Invalid instead
        // of propagating.
        GithubResult.Invalid
    }

    /** 从 tag 末尾提取构建号，如 v1.0.3-42 或 v1.0.3+42 */
    private fun parseVersionCodeHintFromTag(tag: String): Int {
        // Takes the trailing run of digits after the v prefix is removed; "1.0.10" gives 10, and a
        // tag ending in a letter gives 0.
        val core = normalizeVersionTag(tag)
        Regex("""(\d+)\s*$""").find(core)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return it }
        Regex("""\+(\d+)\s*$""").find(core)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return it }
        return 0
    }

    private fun normalizeVersionTag(tag: String): String =
        tag.trim().removePrefix("v").removePrefix("V")

    /** 去掉 v 前缀、预发布与构建元数据后的主段，如 1.0.3-beta → [1,0,3] */
    private fun versionCoreParts(ver: String): List<Int> {
        // Pre-release text after "-" and build text after "+" are cut off before the string is
        // split on dots.
        val core = ver.trim()
            .removePrefix("v")
            .removePrefix("V")
            .substringBefore("-")
            .substringBefore("+")
            .trim()
        if (core.isEmpty()) return listOf(0)
        // Each segment keeps only its leading digits, so "3rc1" counts as 3 and "x" counts as 0.
        return core.split(".").map { segment ->
            segment.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        }
    }

    /**
     * Returns the difference at the first segment that differs, reading missing segments as 0:
     * "1.0" equals "1.0.0", and "1.0.10" against "1.0.3" gives 7.
     */
    private fun compareSemverLoose(a: String, b: String): Int {
        val pa = versionCoreParts(a)
        val pb = versionCoreParts(b)
        val len = maxOf(pa.size, pb.size)
        for (i in 0 until len) {
            val va = pa.getOrElse(i) { 0 }
            val vb = pb.getOrElse(i) { 0 }
            if (va != vb) return va - vb
        }
        return 0
    }

    private fun formatApkSizeBytes(bytes: Long): String {
        // Zero or negative sizes become "0 MB"; otherwise 5242880 bytes formats as "5.0 MB", with
        // the decimal separator taken from the default locale.
        if (bytes <= 0L) return "0 MB"
        val mb = bytes / (1024.0 * 1024.0)
        return "%.1f MB".format(mb)
    }

    private fun launchDownload(
        activity: Activity,
        payload: UpdatePayload,
        showNewerToast: Boolean,
        useEchForAppUpdate: Boolean,
    ) {
        // The previous manager is released first, so this helper keeps at most one download
        // manager alive.
        downloadManager?.release()
        downloadManager = DownloadManager.Builder(activity).run {
            apkUrl(payload.apkUrl)
            apkName("browser_upgrade.apk")
            smallIcon(android.R.drawable.stat_sys_download)
            apkVersionCode(payload.apkVersionCode)
            apkVersionName(payload.apkVersionName)
            apkSize(payload.apkSize)
            apkDescription(payload.apkDescription)
            // The checksum is set only when the payload carries one, and GitHub payloads never do.
            payload.apkMd5?.let { apkMD5(it) }
            showNewerToast(showNewerToast)
            forcedUpgrade(payload.forceUpdate)
            showNotification(true)
            // With the ECH setting on, downloads go through EchHttpDownloadManager, which caches
            // in the external cache dir, or in the internal one when that is null.
            if (useEchForAppUpdate) {
                val cacheDir = activity.application.externalCacheDir?.path
                    ?: activity.cacheDir.path
                httpManager(EchHttpDownloadManager(cacheDir, activity))
            }
            build()
        }
        downloadManager?.download()
    }

    /**
     * 拉取更新检查用的 JSON（UTF-8）。[useEchForAppUpdate] 且为 https 时先经 ECH 代理拉取，失败则直连。
     */
    internal fun fetchUpdateJsonUtf8(
        activity: Activity,
        url: String,
        useEchForAppUpdate: Boolean,
        accept: String = "application/json",
        userAgent: String? = null,
    ): String {
        // Plain http URLs never use the proxy; on https, any proxy failure is swallowed and the
        // same request is repeated directly.
        if (useEchForAppUpdate && url.startsWith("https://", ignoreCase = true)) {
            runCatching {
                // The return inside the inline runCatching exits fetchUpdateJsonUtf8 with the
                // proxy result and skips the direct fetch.
                return EchProxy.fetchUtf8GetThroughProxy(activity, url, accept, userAgent)
            }
        }
        return fetchUtf8(url, accept, userAgent)
    }

    private fun fetchUtf8(url: String, accept: String, userAgent: String?): String {
        // Connect and read each time out after 20 seconds, a non-2xx status makes inputStream
        // throw, and the connection is closed either way.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("Accept", accept)
        userAgent?.let { conn.setRequestProperty("User-Agent", it) }
        return try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Carries the values launchDownload hands to the DownloadManager builder, whichever source
     * produced them.
     */
    data class UpdatePayload(
        val apkVersionCode: Int,
        val apkVersionName: String,
        val apkUrl: String,
        val apkSize: String,
        val apkDescription: String,
        val apkMd5: String?,
        val forceUpdate: Boolean,
    )

    /** 解析更新 JSON（支持外层 `data` 包装），缺少版本号或 apkUrl 时返回 null */
    fun parseUpdateJson(json: String): UpdatePayload? = try {
        val root = JSONObject(json.trim())
        /**
         * A top-level "data" field is unwrapped, and if it is not an object the exception makes
         * the result null.
         */
        val o = if (root.has("data")) root.getJSONObject("data") else root
        /**
         * Int.MIN_VALUE marks a missing code, and apkVersionCode is preferred over versionCode; a
         * non-numeric value throws and yields null.
         */
        val code = when {
            o.has("apkVersionCode") -> o.getInt("apkVersionCode")
            o.has("versionCode") -> o.getInt("versionCode")
            else -> Int.MIN_VALUE
        }
        if (code == Int.MIN_VALUE) return null
        /**
         * Each field tries its preferred key and then an alias, so "url" is used only when
         * "apkUrl" is absent altogether.
         */
        val url = o.optString("apkUrl", o.optString("url", "")).trim()
        if (url.isEmpty()) return null
        /**
         * Blank optional fields get defaults: "v?" for the name, "0 MB" for the size, a single
         * space for the description and null for the checksum.
         */
        UpdatePayload(
            apkVersionCode = code,
            apkVersionName = o.optString("apkVersionName", o.optString("versionName", "")).ifBlank { "v?" },
            apkUrl = url,
            apkSize = o.optString("apkSize", o.optString("size", "0 MB")).ifBlank { "0 MB" },
            apkDescription = o.optString("apkDescription", o.optString("updateLog", o.optString("changelog", ""))).ifBlank { " " },
            apkMd5 = o.optString("apkMd5", o.optString("md5", "")).ifBlank { null },
            forceUpdate = o.optBoolean("forceUpdate", o.optBoolean("forcedUpgrade", false)),
        )
    } catch (_: Throwable) {
        // Malformed JSON also returns null, which runJsonUpdateFlow reports as a parse error.
        null
    }
}
