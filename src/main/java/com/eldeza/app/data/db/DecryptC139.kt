/*
 * Decrypts a stored C139 account on the IO dispatcher, and upserts an encrypted copy when its
 * authorization value was not already encrypted.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decryptC139(
    raw: C139AccountDao,
    stored: C139AccountEntity,
    cipher: CredentialCipher,
): C139AccountEntity = withContext(Dispatchers.IO) {
    SecureAccountDaos.decryptOrClear(raw::clear) {
        val decrypted = decryptC139Stored(stored, cipher, raw)
        if (!cipher.isEncrypted(stored.authorization)) {
            raw.upsert(SecureAccountDaos.encryptC139(cipher, decrypted))
        }
        // Callers get the decrypted entity whether or not a re-save happened.
        decrypted
    }
}
