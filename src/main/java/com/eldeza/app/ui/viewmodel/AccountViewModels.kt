/*
 * Wraps each drive's account repository for the sign-in screens. A shared base turns the
 * repository's account flow into a StateFlow and runs each sign-in in viewModelScope, tracking
 * busy and error as Compose state. Each drive subclass only supplies its login signature and a
 * factory. Xunlei's sign-in can stop at a captcha page, so its view model keeps the credentials
 * and token; the screen calls onCaptchaVerified and then retryLoginAfterVerify to repeat the
 * attempt.
 */
package com.eldeza.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldeza.app.data.db.BaiduAccountEntity
import com.eldeza.app.data.db.C139AccountEntity
import com.eldeza.app.data.db.Pan123AccountEntity
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.db.UCAccountEntity
import com.eldeza.app.data.db.XunleiAccountEntity
import com.eldeza.app.data.repository.AccountRepository
import com.eldeza.app.data.repository.BaiduAccountRepository
import com.eldeza.app.data.repository.C139AccountRepository
import com.eldeza.app.data.repository.Pan123AccountRepository
import com.eldeza.app.data.repository.QuarkAccountRepository
import com.eldeza.app.data.repository.UCAccountRepository
import com.eldeza.app.data.repository.XunleiAccountRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.UUID

/** A drive's account for the screens: the signed-in account, sign-in progress and error, sign-out. */
open class AccountViewModel<E>(private val repository: AccountRepository<E>) : ViewModel() {
    /**
     * Started eagerly, so it holds null until the repository's first emission.
     */
    val account: StateFlow<E?> = repository.account.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * Clears the previous error at the start of each attempt. busy is true while block runs and is
     * reset in finally whether block succeeds or throws. A thrown Exception becomes user text
     * through errorText.
     */
    protected fun signIn(block: suspend () -> Unit) {
        viewModelScope.launch {
            busy = true
            error = null
            try {
                block()
            } catch (e: Exception) {
                error = errorText(e)
            } finally {
                busy = false
            }
        }
    }

    /**
     * Runs in viewModelScope, so this returns before sign-out has finished.
     */
    fun logout() {
        viewModelScope.launch { repository.logout() }
    }
}

class QuarkAccountViewModel(private val repository: QuarkAccountRepository) : AccountViewModel<QuarkAccountEntity>(repository) {
    val quarkAccount = account
    fun login(cookie: String) = signIn { repository.login(cookie) }
    class Factory(repository: QuarkAccountRepository) : VmFactory({ QuarkAccountViewModel(repository) })
}

class UCAccountViewModel(private val repository: UCAccountRepository) : AccountViewModel<UCAccountEntity>(repository) {
    val ucAccount = account
    fun login(cookie: String) = signIn { repository.login(cookie) }
    class Factory(repository: UCAccountRepository) : VmFactory({ UCAccountViewModel(repository) })
}

class BaiduAccountViewModel(private val repository: BaiduAccountRepository) : AccountViewModel<BaiduAccountEntity>(repository) {
    val baiduAccount = account
    fun login(cookie: String) = signIn { repository.login(cookie) }
    class Factory(repository: BaiduAccountRepository) : VmFactory({ BaiduAccountViewModel(repository) })
}

class C139AccountViewModel(private val repository: C139AccountRepository) : AccountViewModel<C139AccountEntity>(repository) {
    val c139Account = account
    fun login(cookie: String, authorization: String) = signIn { repository.login(cookie, authorization) }
    class Factory(repository: C139AccountRepository) : VmFactory({ C139AccountViewModel(repository) })
}

class Pan123AccountViewModel(private val repository: Pan123AccountRepository) : AccountViewModel<Pan123AccountEntity>(repository) {
    val pan123Account = account
    fun login(account: String, password: String) = signIn { repository.login(account, password) }
    class Factory(repository: Pan123AccountRepository) : VmFactory({ Pan123AccountViewModel(repository) })
}

/**
 * Xunlei may answer a sign-in with a captcha page: verifyUrl is then set for the login screen, and
 * after the page gives a captcha token the pending sign-in is retried with it.
 */
class XunleiAccountViewModel(private val repository: XunleiAccountRepository) : AccountViewModel<XunleiAccountEntity>(repository) {
    val xunleiAccount = account
    /**
     * A random UUID without its dashes, which leaves 32 hex digits. It is made once per view model
     * and sent with every sign-in attempt.
     */
    val deviceId = UUID.randomUUID().toString().replace("-", "")
    /**
     * Whatever the repository's login returns replaces this, so a null result clears it. If login
     * throws, the assignment is skipped and the old value stays.
     */
    var verifyUrl by mutableStateOf<String?>(null)
    /**
     * The last credentials tried, kept for retryLoginAfterVerify.
     */
    private var pending: Pair<String, String>? = null
    /**
     * Empty until a captcha is passed; after that, every later attempt sends the stored token.
     */
    private var captchaToken = ""

    fun login(account: String, password: String) {
        // Stored before signing in, so a retry repeats this attempt even if it failed.
        pending = account to password
        signIn { verifyUrl = repository.login(account, password, deviceId, captchaToken) }
    }

    fun onCaptchaVerified(captchaToken: String) {
        this.captchaToken = captchaToken
    }

    fun retryLoginAfterVerify() {
        // Does nothing if login was never called. Otherwise it runs login again, which now sends
        // the token set by onCaptchaVerified.
        pending?.let { (account, password) -> login(account, password) }
    }

    class Factory(repository: XunleiAccountRepository) : VmFactory({ XunleiAccountViewModel(repository) })
}
