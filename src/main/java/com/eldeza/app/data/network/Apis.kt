/*
 * Per-platform subclasses of DriveApi, each bound to the path segment its calls use, adding that
 * platform's drive operations, header builders and sign-in. Rename, move, delete and share all
 * post through driveAction with file ids joined by newlines. XunleiApi overrides call so that any
 * request answered with token_expired is retried once with an access token from the provider set
 * through setRefreshTokenProvider.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.ShareFile

class QuarkApi : DriveApi("quark") {
    /**
     * A single file is sent as a one-element list, and the new name goes as an extra form field.
     */
    suspend fun rename(file: ShareFile, name: String, cookie: String?) { driveAction("rename", listOf(file), cookieHeaders(cookie), mapOf("name" to name)) }
    /**
     * Every id is joined into the one "file" field, and the target folder goes as "to".
     */
    suspend fun move(files: List<ShareFile>, toDir: String, cookie: String?) { driveAction("move", files, cookieHeaders(cookie), mapOf("to" to toDir)) }
    suspend fun delete(files: List<ShareFile>, cookie: String?) { driveAction("delete", files, cookieHeaders(cookie)) }

    /** Shares the files; returns the new share's id. */
    suspend fun share(files: List<ShareFile>, cookie: String?): String = driveAction("share", files, cookieHeaders(cookie)).getString("share_id")
}

/**
 * Only the calls inherited from DriveApi are available here. Callers build the headers with
 * cookieHeaders.
 */
class UCApi : DriveApi("uc")

class BaiduApi : DriveApi("baidu")

class C139Api : DriveApi("c139") {
    /**
     * The Authorization value is sent as given, with no Bearer prefix, unlike bearerHeaders. With
     * both arguments null the result is an empty map.
     */
    fun headers(cookie: String?, authorization: String? = null) =
        cookieHeaders(cookie) + (authorization?.let { mapOf("Authorization" to it) } ?: emptyMap())
}

class Pan123Api : DriveApi("pan123") {
    /** Returns the access token and the account's name. */
    suspend fun login(account: String, password: String): Pair<String, String> =
        passwordLogin(mapOf("account" to account, "password" to password)).let { it.getString("access_token") to it.getString("name") }
}

/** Xunlei sign-in: tokens, or the page where the user must first pass a captcha. */
sealed interface XunleiLogin {
    /**
     * The result when the server asks for no captcha; it is stored by the account repository.
     */
    data class Tokens(val accessToken: String, val refreshToken: String, val name: String) : XunleiLogin
    data class Verify(val url: String) : XunleiLogin
}

class XunleiApi : DriveApi("xunlei") {
    /**
     * Stays null until set. While it is null, token_expired errors are rethrown unchanged.
     */
    private var refreshTokenProvider: (suspend (String) -> Pair<String, String>?)? = null

    /** Called with the device id when the server says the access token expired; returns new tokens. */
    fun setRefreshTokenProvider(provider: suspend (deviceId: String) -> Pair<String, String>?) {
        refreshTokenProvider = provider
    }

    /**
     * Each header is added only when its value is non-null. For example, a token and a device id
     * with no captcha token give Authorization and X-Device-Id only.
     */
    fun headers(accessToken: String?, deviceId: String?, captchaToken: String?) =
        bearerHeaders(accessToken) + listOfNotNull(deviceId?.let { "X-Device-Id" to it }, captchaToken?.let { "X-Captcha-Token" to it })

    /**
     * Every DriveApi call made through this instance comes through here, because DriveApi's
     * methods call the overridable call.
     */
    override suspend fun call(path: String, params: Map<String, String>, headers: Map<String, String>, post: Boolean) = try {
        super.call(path, params, headers, post)
    } catch (e: ApiException) {
        // The provider gets the device id from the failed request's headers, or an empty string
        // when there was none.
        val tokens = if (e.error == "token_expired") refreshTokenProvider?.invoke(headers["X-Device-Id"].orEmpty()) else null
        // Any other error, or a provider that is missing or returns null, rethrows the original
        // exception.
        if (tokens == null) throw e
        // Adding the map replaces the Authorization key. A failure on this one retry propagates
        // with no further refresh.
        super.call(path, params, headers + bearerHeaders(tokens.first), post)
    }

    suspend fun login(account: String, password: String, deviceId: String, captchaToken: String): XunleiLogin =
        passwordLogin(mapOf("account" to account, "password" to password, "device" to deviceId, "captcha_token" to captchaToken)).let {
            // The verify_url check must come first. call lets a successful response carrying
            // verify_url through even when it also has an error.
            if (it.has("verify_url")) XunleiLogin.Verify(it.getString("verify_url"))
            else XunleiLogin.Tokens(it.getString("access_token"), it.getString("refresh_token"), it.getString("name"))
        }

    /** New access and refresh tokens, or null when the refresh token is no longer good. */
    suspend fun refreshToken(refreshToken: String, deviceId: String): Pair<String, String>? = try {
        // super.call skips the retry override, so a token_expired here never reaches the provider
        // and cannot loop.
        super.call("refresh", mapOf("refresh_token" to refreshToken, "device" to deviceId), emptyMap(), true)
            .let { it.getString("access_token") to it.getString("refresh_token") }
    } catch (e: ApiException) {
        // Only ApiException becomes null. Network and JSON errors still propagate.
        null
    }
}
