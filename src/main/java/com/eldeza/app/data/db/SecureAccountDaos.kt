package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Encryption of each account's credentials, and the decryption paths the encrypting DAOs take. */
object SecureAccountDaos {
    /**
     * Runs a decryption; when it fails the row can't be read with this key, so it is cleared and
     * the account reads as none (null).
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> decryptOrClear(clear: suspend () -> Unit, block: suspend () -> T): T = try {
        block()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        clear()
        null as T
    }

    fun encryptQuark(cipher: CredentialCipher, e: QuarkAccountEntity) = e.copy(cookie = cipher.encrypt(e.cookie, "quark.cookie"))
    fun encryptUc(cipher: CredentialCipher, e: UCAccountEntity) = e.copy(cookie = cipher.encrypt(e.cookie, "uc.cookie"))
    fun encryptBaidu(cipher: CredentialCipher, e: BaiduAccountEntity) = e.copy(cookie = cipher.encrypt(e.cookie, "baidu.cookie"))
    fun encryptC139(cipher: CredentialCipher, e: C139AccountEntity) = e.copy(
        cookie = cipher.encrypt(e.cookie, "c139.cookie"), authorization = cipher.encrypt(e.authorization, "c139.authorization"),
    )
    fun encryptPan123(cipher: CredentialCipher, e: Pan123AccountEntity) = e.copy(accessToken = cipher.encrypt(e.accessToken, "pan123.accessToken"))
    fun encryptXunlei(cipher: CredentialCipher, e: XunleiAccountEntity) = e.copy(
        accessToken = cipher.encrypt(e.accessToken, "xunlei.accessToken"),
        refreshToken = cipher.encrypt(e.refreshToken, "xunlei.refreshToken"),
        captchaToken = cipher.encrypt(e.captchaToken, "xunlei.captchaToken"),
    )

    suspend fun decryptQuark(dao: QuarkAccountDao, cipher: CredentialCipher, row: QuarkAccountEntity): QuarkAccountEntity? =
        decryptQuark(dao, row, cipher)
    suspend fun decryptUc(dao: UCAccountDao, cipher: CredentialCipher, row: UCAccountEntity): UCAccountEntity? =
        decryptUc(dao, row, cipher)
    suspend fun decryptC139(dao: C139AccountDao, cipher: CredentialCipher, row: C139AccountEntity): C139AccountEntity? =
        decryptC139OrClear(dao, row, cipher)
    suspend fun decryptXunlei(dao: XunleiAccountDao, cipher: CredentialCipher, row: XunleiAccountEntity): XunleiAccountEntity? =
        decryptXunlei(dao, row, cipher)
    suspend fun decryptBaidu(dao: BaiduAccountDao, cipher: CredentialCipher, row: BaiduAccountEntity): BaiduAccountEntity? =
        coroutineScope { decryptBaiduScope(dao, row, cipher) }
}

internal suspend fun decryptC139Stored(stored: C139AccountEntity, cipher: CredentialCipher, raw: C139AccountDao) = stored.copy(
    cookie = cipher.decrypt(stored.cookie, "c139.cookie"),
    authorization = cipher.decrypt(stored.authorization, "c139.authorization"),
)

/** Decrypts the tokens; a row whose access token is still plain text is written back encrypted. */
internal suspend fun decryptXunleiStored(stored: XunleiAccountEntity, cipher: CredentialCipher, raw: XunleiAccountDao): XunleiAccountEntity {
    val decrypted = stored.copy(
        accessToken = cipher.decrypt(stored.accessToken, "xunlei.accessToken"),
        refreshToken = cipher.decrypt(stored.refreshToken, "xunlei.refreshToken"),
        captchaToken = cipher.decrypt(stored.captchaToken, "xunlei.captchaToken"),
    )
    if (!cipher.isEncrypted(stored.accessToken)) raw.upsert(SecureAccountDaos.encryptXunlei(cipher, decrypted))
    return decrypted
}

class EncryptingXunleiAccountDao(private val raw: XunleiAccountDao, private val cipher: CredentialCipher) : XunleiAccountDao {
    override fun observeAccount(): Flow<XunleiAccountEntity?> = XunleiObserveAccountFlow(raw.observeAccount(), raw, cipher)
    override suspend fun upsert(account: XunleiAccountEntity) = raw.upsert(SecureAccountDaos.encryptXunlei(cipher, account))
    override suspend fun getAccount() = raw.getAccount()?.let { SecureAccountDaos.decryptXunlei(raw, cipher, it) }
    override suspend fun clear() = raw.clear()
}

class EncryptingBaiduAccountDao(private val raw: BaiduAccountDao, private val cipher: CredentialCipher) : BaiduAccountDao {
    override fun observeAccount() = raw.observeAccount().map { row -> row?.let { SecureAccountDaos.decryptBaidu(raw, cipher, it) } }
    override suspend fun upsert(account: BaiduAccountEntity) = raw.upsert(SecureAccountDaos.encryptBaidu(cipher, account))
    override suspend fun getAccount() = raw.getAccount()?.let { SecureAccountDaos.decryptBaidu(raw, cipher, it) }
    override suspend fun clear() = raw.clear()
}

class EncryptingPan123AccountDao(private val raw: Pan123AccountDao, private val cipher: CredentialCipher) : Pan123AccountDao {
    override fun observeAccount() = raw.observeAccount().map { row -> row?.let { decryptPan123(raw, it, cipher) } }
    override suspend fun upsert(account: Pan123AccountEntity) = raw.upsert(SecureAccountDaos.encryptPan123(cipher, account))
    override suspend fun getAccount() = raw.getAccount()?.let { decryptPan123(raw, it, cipher) }
    override suspend fun clear() = raw.clear()
}
