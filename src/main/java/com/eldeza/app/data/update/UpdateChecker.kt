package com.eldeza.app.data.update

import android.content.Context
import com.eldeza.app.data.network.HttpClients
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** Reads the latest release from the update feed and compares versions. */
object UpdateChecker {
    data class Asset(val name: String, val downloadUrl: String)

    data class Release(val tagName: String, val apkName: String, val apkUrl: String, val assets: List<Asset>, val notes: String = "")

    /** The latest release with an APK, or null when the feed can't be read. */
    suspend fun fetchLatestRelease(): Release? = withContext(Dispatchers.IO) {
        runCatching {
            HttpClients.api.newCall(Request.Builder().url("${HttpClients.baseUrl()}/update/latest").build()).execute().use { r ->
                val json = JSONObject(r.body!!.string())
                val list = json.getJSONArray("assets")
                val assets = List(list.length()) { list.getJSONObject(it).let { a -> Asset(a.getString("name"), a.getString("browser_download_url")) } }
                val apk = assets.first { it.name.endsWith(".apk", true) }
                Release(json.getString("tag_name"), apk.name, apk.downloadUrl, assets, json.optString("body"))
            }
        }.getOrNull()
    }

    fun currentVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"

    /** Compares dotted versions, each with an optional leading v: negative, zero or positive. */
    fun compareVersions(a: String, b: String): Int {
        val x = parts(a)
        val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    private fun parts(v: String) = v.trim().removePrefix("v").removePrefix("V").split('.').map { p -> p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }

    /** The same file through the feed's mirror. */
    fun mirrorUrl(url: String): String {
        val path = url.substringAfter("://").substringAfter('/', "")
        return "${HttpClients.baseUrl()}/mirror/$path"
    }
}
