package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.ShareFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/** An error a drive answered with: login_required, code_required, code_wrong, token_expired… */
class ApiException(val code: Int, val error: String) : Exception(error)

/** A direct link and the headers its download needs. */
data class DirectLink(val url: String, val headers: Map<String, String>)

data class Quota(val used: Long, val total: Long)

/**
 * What the six drive APIs share: opening and listing a share, direct links, the user's name and
 * own drive, each call carrying the platform's credential headers.
 */
open class DriveApi(val platform: String) {
    private val renewed = ConcurrentHashMap<String, String>()

    /** The cookie the server renewed the given one to, if it did. */
    fun renewedCookie(cookie: String): String? = renewed[cookie]

    protected open suspend fun call(path: String, params: Map<String, String> = emptyMap(), headers: Map<String, String> = emptyMap(), post: Boolean = false): JSONObject =
        withContext(Dispatchers.IO) {
            val url = "${HttpClients.baseUrl()}/$platform/$path".toHttpUrl().newBuilder()
            val request = Request.Builder()
            if (post) request.post(FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build())
            else params.forEach { (k, v) -> url.addQueryParameter(k, v) }
            headers.forEach { (k, v) -> request.header(k, v) }
            HttpClients.api.newCall(request.url(url.build()).build()).execute().use { response ->
                response.header("Set-Cookie")?.let { fresh -> headers["Cookie"]?.let { renewed[it] = fresh } }
                val json = JSONObject(response.body!!.string())
                if (!response.isSuccessful || json.has("error") && !json.has("verify_url")) throw ApiException(response.code, json.optString("error"))
                json
            }
        }

    protected fun files(json: JSONObject): List<ShareFile> = json.getJSONArray("files").let { a ->
        List(a.length()) { a.getJSONObject(it).run { ShareFile(getString("id"), getString("name"), getBoolean("dir"), optLong("size")) } }
    }

    protected fun link(json: JSONObject) = DirectLink(json.getString("url"), json.getJSONObject("headers").let { h -> h.keys().asSequence().associateWith { h.getString(it) } })

    /** Opens a share (or one of its folders): its title and files. */
    suspend fun openShare(shareId: String, code: String, dir: String, headers: Map<String, String>): Pair<String, List<ShareFile>> =
        call("share/$shareId", mapOf("code" to code, "dir" to dir), headers).let { it.getString("title") to files(it) }

    suspend fun shareLink(shareId: String, code: String, file: ShareFile, headers: Map<String, String>) =
        link(call("share/$shareId/link", mapOf("code" to code, "file" to file.id), headers))

    suspend fun userName(headers: Map<String, String>): String = call("user", headers = headers).getString("name")

    suspend fun listDrive(dir: String, headers: Map<String, String>) = files(call("drive/list", mapOf("dir" to dir), headers))

    suspend fun quota(headers: Map<String, String>) = call("drive/quota", headers = headers).let { Quota(it.getLong("used"), it.getLong("total")) }

    suspend fun driveLink(file: ShareFile, headers: Map<String, String>) = link(call("drive/link", mapOf("file" to file.id), headers))

    protected suspend fun driveAction(action: String, files: List<ShareFile>, headers: Map<String, String>, extra: Map<String, String> = emptyMap()) =
        call("drive/$action", mapOf("file" to files.joinToString("\n") { it.id }) + extra, headers, post = true)

    /** Account sign-in for the drives that take an account and password. */
    protected suspend fun passwordLogin(params: Map<String, String>) = call("login", params, post = true)
}

fun cookieHeaders(cookie: String?) = cookie?.let { mapOf("Cookie" to it) } ?: emptyMap()

fun bearerHeaders(token: String?) = token?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap()
