/*
 * Opens shares and fetches their direct links through a DriveApi. authed builds each request's
 * headers from a credentials lambda plus the optional cookie. The Pan123 subclass supplies a
 * bearer token as credentials. The Xunlei subclass supplies its full header set and overrides
 * authed to refresh once on token_expired. The other subclasses send only the cookie they are
 * given.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.network.ApiException
import com.eldeza.app.data.network.BaiduApi
import com.eldeza.app.data.network.C139Api
import com.eldeza.app.data.network.DirectLink
import com.eldeza.app.data.network.DriveApi
import com.eldeza.app.data.network.Pan123Api
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.UCApi
import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.network.bearerHeaders
import com.eldeza.app.data.network.cookieHeaders
import com.eldeza.app.data.network.model.ShareFile

/** Opens a drive's shares; cookie is the signed-in account's, where the caller has one. */
open class ResolveRepository(val api: DriveApi, private val credentials: suspend () -> Map<String, String> = { emptyMap() }) {
    // The credentials are evaluated on every call, so a newer token is picked up. The cookie
    // headers come after them and would replace a Cookie key from the credentials. For example,
    // Authorization "Bearer t" plus cookie "c" sends both.
    protected open suspend fun <T> authed(cookie: String?, block: suspend (Map<String, String>) -> T): T = block(credentials() + cookieHeaders(cookie))

    suspend fun open(shareId: String, code: String, dir: String, cookie: String? = null): Pair<String, List<ShareFile>> =
        authed(cookie) { api.openShare(shareId, code, dir, it) }

    suspend fun link(shareId: String, code: String, file: ShareFile, cookie: String? = null): DirectLink =
        authed(cookie) { api.shareLink(shareId, code, file, it) }
}

class QuarkResolveRepository(api: QuarkApi) : ResolveRepository(api)

class UCResolveRepository(api: UCApi) : ResolveRepository(api)

class BaiduResolveRepository(api: BaiduApi) : ResolveRepository(api)

class C139ResolveRepository(api: C139Api) : ResolveRepository(api)

/**
 * A null token adds no Authorization header.
 */
class Pan123ResolveRepository(api: Pan123Api, token: suspend () -> String?) : ResolveRepository(api, { bearerHeaders(token()) })

/** Xunlei's shares take the account's tokens; an expired access token is refreshed once. */
class XunleiResolveRepository(
    api: XunleiApi,
    token: suspend () -> String?,
    deviceId: suspend () -> String?,
    captchaToken: suspend () -> String?,
    private val refresh: suspend () -> Pair<String, String>?,
) : ResolveRepository(api, { api.headers(token(), deviceId(), captchaToken()) }) {
    override suspend fun <T> authed(cookie: String?, block: suspend (Map<String, String>) -> T): T = try {
        super.authed(cookie, block)
    } catch (e: ApiException) {
        // Only token_expired triggers refresh. Any other error, or a null refresh, rethrows the
        // original.
        val tokens = if (e.error == "token_expired") refresh() else null
        tokens ?: throw e
        // The new access token is added over the credentials and replaces their Authorization. The
        // refresh token in tokens.second is not used here. A second failure propagates.
        super.authed(cookie) { block(it + bearerHeaders(tokens.first)) }
    }
}
