/*
 * Per-drive account stores built on AccountRepository, which hands observe, get and clear to the
 * DAO. Every login first makes a drive call (userName or a password login), so a rejected
 * credential throws before anything is upserted. The cookie repositories share freshCookie, which
 * looks up the cookie the DriveApi recorded from Set-Cookie and writes the replacement back to the
 * row. XunleiAccountRepository returns a verify URL instead of storing when the server wants a
 * captcha passed, and updateTokens rewrites the tokens of an existing row.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.AccountDao
import com.eldeza.app.data.db.BaiduAccountDao
import com.eldeza.app.data.db.BaiduAccountEntity
import com.eldeza.app.data.db.C139AccountDao
import com.eldeza.app.data.db.C139AccountEntity
import com.eldeza.app.data.db.Pan123AccountDao
import com.eldeza.app.data.db.Pan123AccountEntity
import com.eldeza.app.data.db.QuarkAccountDao
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.db.UCAccountDao
import com.eldeza.app.data.db.UCAccountEntity
import com.eldeza.app.data.db.XunleiAccountDao
import com.eldeza.app.data.db.XunleiAccountEntity
import com.eldeza.app.data.network.BaiduApi
import com.eldeza.app.data.network.C139Api
import com.eldeza.app.data.network.DriveApi
import com.eldeza.app.data.network.Pan123Api
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.UCApi
import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.network.XunleiLogin
import com.eldeza.app.data.network.cookieHeaders

/** A drive's signed-in account, kept through the encrypting DAO; sign-out clears the row. */
open class AccountRepository<E>(protected val dao: AccountDao<E>) {
    /**
     * Each read calls observeAccount again instead of keeping one flow.
     */
    val account get() = dao.observeAccount()
    suspend fun getAccount(): E? = dao.getAccount()
    suspend fun logout() = dao.clear()
}

class QuarkAccountRepository(dao: QuarkAccountDao, private val api: QuarkApi) : AccountRepository<QuarkAccountEntity>(dao) {
    /** Signs in with the account's cookie: the drive must know it. */
    suspend fun login(cookie: String) = dao.upsert(QuarkAccountEntity(cookie, api.userName(cookieHeaders(cookie))))

    /** The cookie to send next: the server's renewal of the stored one, which is then kept. */
    suspend fun getFreshCookie(): String? = freshCookie(api, getAccount()?.cookie) { dao.upsert(getAccount()!!.copy(cookie = it)) }
}

class UCAccountRepository(dao: UCAccountDao, private val api: UCApi) : AccountRepository<UCAccountEntity>(dao) {
    /**
     * The stored name comes from the drive, and a failing userName call leaves the DAO untouched.
     */
    suspend fun login(cookie: String) = dao.upsert(UCAccountEntity(cookie, api.userName(cookieHeaders(cookie))))
    /**
     * Reads the row a second time inside keep, so that the renewed cookie is copied onto the
     * current entity.
     */
    suspend fun getFreshCookie(): String? = freshCookie(api, getAccount()?.cookie) { dao.upsert(getAccount()!!.copy(cookie = it)) }
}

/**
 * With no stored cookie it returns null. With no renewal recorded it returns the stored cookie.
 * Otherwise it persists the renewed cookie and returns it. For example, stored "a" with renewal
 * "b" keeps and returns "b". The next call starts from "b" and returns "b" unless the server
 * renewed "b" too.
 */
private suspend fun freshCookie(api: DriveApi, stored: String?, keep: suspend (String) -> Unit): String? {
    stored ?: return null
    // The renewal map belongs to each DriveApi instance, so this must be the same api the requests
    // went through.
    val renewed = api.renewedCookie(stored) ?: return stored
    keep(renewed)
    return renewed
}

class BaiduAccountRepository(dao: BaiduAccountDao, private val api: BaiduApi) : AccountRepository<BaiduAccountEntity>(dao) {
    suspend fun login(cookie: String) = dao.upsert(BaiduAccountEntity(cookie, api.userName(cookieHeaders(cookie))))
}

/**
 * The api defaults to a new C139Api, unlike in the other repositories.
 */
class C139AccountRepository(dao: C139AccountDao, private val api: C139Api = C139Api()) : AccountRepository<C139AccountEntity>(dao) {
    /**
     * The cookie and the authorization are both checked through userName and both stored.
     */
    suspend fun login(cookie: String, authorization: String) =
        dao.upsert(C139AccountEntity(cookie, authorization, api.userName(api.headers(cookie, authorization))))
}

class Pan123AccountRepository(dao: Pan123AccountDao, private val api: Pan123Api) : AccountRepository<Pan123AccountEntity>(dao) {
    /**
     * The token and the name come from login's Pair, and only a successful sign-in reaches upsert.
     */
    suspend fun login(account: String, password: String) = api.login(account, password).let { (token, name) -> dao.upsert(Pan123AccountEntity(token, name)) }
}

class XunleiAccountRepository(dao: XunleiAccountDao, private val api: XunleiApi) : AccountRepository<XunleiAccountEntity>(dao) {
    /** Signs in; returns the verify page's URL when the server first wants a captcha passed. */
    suspend fun login(account: String, password: String, deviceId: String, captchaToken: String): String? =
        when (val result = api.login(account, password, deviceId, captchaToken)) {
            is XunleiLogin.Verify -> result.url
            is XunleiLogin.Tokens -> {
                // The device id and captcha token are stored with the tokens so the request
                // headers can be rebuilt later.
                dao.upsert(XunleiAccountEntity(result.accessToken, result.refreshToken, deviceId, captchaToken, result.name))
                // Null tells the caller that sign-in finished and no verify page is needed.
                null
            }
        }

    suspend fun updateTokens(accessToken: String, refreshToken: String) {
        // With no account row nothing is written, so tokens refreshed after sign-out are dropped.
        getAccount()?.let { dao.upsert(it.copy(accessToken = accessToken, refreshToken = refreshToken)) }
    }
}
