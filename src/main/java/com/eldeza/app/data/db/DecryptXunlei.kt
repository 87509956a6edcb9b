/*
 * Decrypts a stored Xunlei account on the IO dispatcher by running decryptXunleiStored inside
 * decryptOrClear, which is handed the DAO's clear function.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decryptXunlei(
    raw: XunleiAccountDao,
    stored: XunleiAccountEntity,
    cipher: CredentialCipher,
): XunleiAccountEntity = withContext(Dispatchers.IO) {
    SecureAccountDaos.decryptOrClear(raw::clear) {
        decryptXunleiStored(stored, cipher, raw)
    }
}
