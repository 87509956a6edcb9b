/*
 * Tests the drive APIs and account and share repositories under Robolectric against the TestCloud
 * rule. Each test first writes files or share codes through the rule at paths such as
 * shares/<drive>/<id>/..., then calls the real classes. It checks the listings they return, the
 * ApiException error codes they raise and the bytes served by direct links. fails expects a block
 * to throw a given error, and fetch downloads a link with its headers.
 */
package com.eldeza.app

import com.eldeza.app.data.network.ApiException
import com.eldeza.app.data.network.BaiduApi
import com.eldeza.app.data.network.C139Api
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.network.Pan123Api
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.network.cookieHeaders
import com.eldeza.app.data.repository.BaiduResolveRepository
import com.eldeza.app.data.repository.C139AccountRepository
import com.eldeza.app.data.repository.Pan123AccountRepository
import com.eldeza.app.data.repository.Pan123ResolveRepository
import com.eldeza.app.data.repository.QuarkAccountRepository
import com.eldeza.app.data.repository.XunleiAccountRepository
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudApiTest {
    @get:Rule val cloud = TestCloud()

    /**
     * fail throws an AssertionError, not an ApiException, so it escapes the catch when the block
     * succeeds; any other exception type also propagates and fails the test.
     */
    private suspend fun fails(error: String, block: suspend () -> Unit) {
        try {
            block()
            fail("expected $error")
        } catch (e: ApiException) {
            assertEquals(error, e.error)
        }
    }

    /**
     * Each header of the link is set on the request, and the whole body is read into memory.
     */
    private fun fetch(url: String, headers: Map<String, String>) =
        HttpClients.api.newCall(Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()).execute().use { it.body!!.bytes() }

    @Test
    fun shareOpensWithItsCodeAndLinksServeTheFile() = runBlocking {
        // A 3000-byte file inside folder docs; the sibling .code file sets the share's access code
        // to x7k2.
        val file = cloud.bytes("shares/baidu/1abc/docs/a.bin", 3000)
        cloud.file("shares/baidu/1abc.code", "x7k2")
        val repo = BaiduResolveRepository(BaiduApi())
        // No code, a wrong code and an unknown share id each give their own error.
        fails("code_required") { repo.open("1abc", "", "") }
        fails("code_wrong") { repo.open("1abc", "nope", "") }
        fails("share_not_found") { repo.open("missing", "", "") }
        val (title, top) = repo.open("1abc", "x7k2", "")
        // The title here is the share id, and the top level holds only the docs folder.
        assertEquals("1abc", title)
        assertEquals(listOf("docs"), top.map { it.name })
        // Opening with the folder's id lists its single file at full size.
        val inner = repo.open("1abc", "x7k2", top[0].id).second.single()
        assertEquals(3000L, inner.size)
        val link = repo.link("1abc", "x7k2", inner)
        assertArrayEquals(file.readBytes(), fetch(link.url, link.headers))
    }

    @Test
    fun c139SignInChecksItsAuthorization() = runBlocking {
        // A rejected authorization must leave no account stored; the accepted one stores the
        // nickname dave.
        val repo = C139AccountRepository(database.c139AccountDao(), C139Api())
        fails("bad_authorization") { repo.login("c139=4", "Basic-wrong") }
        assertNull(repo.getAccount())
        repo.login("c139=4", "Basic-d4")
        assertEquals("dave", repo.getAccount()!!.nickname)
    }

    @Test
    fun pan123SharesNeedItsToken() = runBlocking {
        cloud.file("shares/pan123/s1/readme.txt", "hi")
        val accounts = Pan123AccountRepository(database.pan123AccountDao(), Pan123Api())
        // The token lambda reads the stored account on each call, so the login made after the
        // repository is built takes effect.
        val repo = Pan123ResolveRepository(Pan123Api()) { accounts.getAccount()?.accessToken }
        fails("login_required") { repo.open("s1", "", "") }
        fails("bad_credentials") { accounts.login("erin", "wrong") }
        accounts.login("erin", "pw123")
        val file = repo.open("s1", "", "").second.single()
        val link = repo.link("s1", "", file)
        assertEquals("hi", String(fetch(link.url, link.headers)))
    }

    @Test
    fun xunleiAsksForCaptchaThenRefreshesExpiredTokens() = runBlocking {
        cloud.file("drives/xunlei/frank/a.txt", "abc")
        val api = XunleiApi()
        val repo = XunleiAccountRepository(database.xunleiAccountDao(), api)
        // A first login without a captcha token returns the verify URL and stores nothing.
        val verify = repo.login("frank", "pwxl", "dev1", "")!!
        assertNull(repo.getAccount())
        // The verify page's button redirects with the captcha token, as the WebView sees it.
        val pass = HttpClients.api.newBuilder().followRedirects(false).build()
            .newCall(Request.Builder().url(verify.replace("/verify?", "/verify/pass?")).build()).execute().use { it.header("Location")!! }
        // The captcha token is whatever follows captcha_token= in the redirect.
        val captcha = pass.substringAfter("captcha_token=")
        // With the token, login returns null and stores the account.
        assertNull(repo.login("frank", "pwxl", "dev1", captcha))
        val first = repo.getAccount()!!
        // The provider saves refreshed tokens back into the repository. After expireTokens,
        // listing with the old token still succeeds, and the stored access token changes.
        api.setRefreshTokenProvider { device ->
            api.refreshToken(repo.getAccount()!!.refreshToken, device)?.also { repo.updateTokens(it.first, it.second) }
        }
        cloud.server.expireTokens()
        assertEquals(listOf("a.txt"), api.listDrive("", api.headers(first.accessToken, "dev1", captcha)).map { it.name })
        assertNotEquals(first.accessToken, repo.getAccount()!!.accessToken)
    }

    @Test
    fun quarkKeepsRenewedCookieAndSignsOut() = runBlocking {
        val api = QuarkApi()
        val repo = QuarkAccountRepository(database.quarkAccountDao(), api)
        fails("login_required") { repo.login("qk=wrong") }
        repo.login("qk=1")
        assertEquals("alice", repo.getAccount()!!.nickname)
        // getFreshCookie returns a renewed cookie, differing from the one signed in with, and
        // stores it in place of the old one.
        val fresh = repo.getFreshCookie()!!
        assertNotEquals("qk=1", fresh)
        assertEquals(fresh, repo.getAccount()!!.cookie)
        assertEquals("alice", api.userName(cookieHeaders(fresh)))
        repo.logout()
        assertNull(repo.getAccount())
    }

    @Test
    fun quarkDriveRenamesMovesSharesDeletesAndCountsQuota() = runBlocking {
        cloud.bytes("drives/quark/alice/a.bin", 1000)
        cloud.bytes("drives/quark/alice/dir/b.bin", 500)
        val api = QuarkApi()
        val h = cookieHeaders("qk=1")
        // Quota counts files in every folder: 1000 + 500 = 1500.
        assertEquals(1500L, api.quota(h).used)
        val a = api.listDrive("", h).first { it.name == "a.bin" }
        api.rename(a, "c.bin", "qk=1")
        val c = api.listDrive("", h).first { it.name == "c.bin" }
        api.move(listOf(c), "dir", "qk=1")
        assertEquals(listOf("b.bin", "c.bin"), api.listDrive("dir", h).map { it.name })
        val shareId = api.share(api.listDrive("dir", h), "qk=1")
        assertEquals(listOf("b.bin", "c.bin"), api.openShare(shareId, "", "", h).second.map { it.name })
        // After the move the top level holds only dir, so deleting it brings used space to 0.
        api.delete(api.listDrive("", h), "qk=1")
        assertEquals(0L, api.quota(h).used)
    }
}
