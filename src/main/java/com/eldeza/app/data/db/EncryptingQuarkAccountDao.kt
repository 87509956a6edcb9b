/*
 * Wraps a QuarkAccountDao so that accounts pass through SecureAccountDaos.encryptQuark before they
 * are written and through decryptQuark after they are read, for both one-shot reads and the
 * observed flow.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class EncryptingQuarkAccountDao(
    private val raw: QuarkAccountDao,
    private val cipher: CredentialCipher,
) : QuarkAccountDao {
    /**
     * A null row means no stored account, so it is emitted as null without touching the cipher.
     */
    override fun observeAccount(): Flow<QuarkAccountEntity?> = raw.observeAccount().map { row ->
        if (row == null) null else SecureAccountDaos.decryptQuark(raw, cipher, row)
    }

    /**
     * Encryption and the write both run on Dispatchers.IO.
     */
    override suspend fun upsert(account: QuarkAccountEntity) = withContext(Dispatchers.IO) {
        raw.upsert(SecureAccountDaos.encryptQuark(cipher, account))
    }

    override suspend fun getAccount(): QuarkAccountEntity? {
        val row = raw.getAccount() ?: return null
        return SecureAccountDaos.decryptQuark(raw, cipher, row)
    }

    override suspend fun clear() = raw.clear()
}
