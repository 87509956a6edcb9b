/*
 * Applies the same encrypt-on-write and decrypt-on-read wrapping to a UCAccountDao, using
 * SecureAccountDaos.encryptUc and decryptUc, while clear is forwarded to the wrapped DAO
 * unchanged.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class EncryptingUcAccountDao(
    private val raw: UCAccountDao,
    private val cipher: CredentialCipher,
) : UCAccountDao {
    override fun observeAccount(): Flow<UCAccountEntity?> = raw.observeAccount().map { row ->
        if (row == null) null else SecureAccountDaos.decryptUc(raw, cipher, row)
    }

    /**
     * withContext(Dispatchers.IO) moves both the cipher call and the upsert off the caller's
     * dispatcher.
     */
    override suspend fun upsert(account: UCAccountEntity) = withContext(Dispatchers.IO) {
        raw.upsert(SecureAccountDaos.encryptUc(cipher, account))
    }

    override suspend fun getAccount(): UCAccountEntity? {
        // With no stored row, this returns null before any decryption is attempted.
        val row = raw.getAccount() ?: return null
        return SecureAccountDaos.decryptUc(raw, cipher, row)
    }

    override suspend fun clear() = raw.clear()
}
