/*
 * Wraps another C139AccountDao so that callers only handle readable accounts. Reads from
 * getAccount and observeAccount pass each stored entity through SecureAccountDaos.decryptC139, and
 * upsert runs the entity through SecureAccountDaos.encryptC139 before storing it.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class C139EncryptingAccountDao(
    private val dao: C139AccountDao,
    private val cipher: CredentialCipher,
) : C139AccountDao {
    override fun observeAccount(): Flow<C139AccountEntity?> =
        dao.observeAccount().map { entity -> entity?.let { SecureAccountDaos.decryptC139(dao, cipher, it) } }

    /**
     * Encryption and the write both run on the IO dispatcher, while the reads here do not switch
     * dispatchers.
     */
    override suspend fun upsert(account: C139AccountEntity) = withContext(Dispatchers.IO) {
        dao.upsert(SecureAccountDaos.encryptC139(cipher, account))
    }

    override suspend fun getAccount(): C139AccountEntity? =
        dao.getAccount()?.let { SecureAccountDaos.decryptC139(dao, cipher, it) }

    override suspend fun clear() = dao.clear()
}
