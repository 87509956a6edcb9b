/*
 * Decrypts a stored Quark account's cookie on the IO dispatcher, and upserts an encrypted copy
 * when the stored cookie was plaintext.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decryptQuark(
    raw: QuarkAccountDao,
    stored: QuarkAccountEntity,
    cipher: CredentialCipher,
): QuarkAccountEntity = withContext(Dispatchers.IO) {
    SecureAccountDaos.decryptOrClear(raw::clear) {
        val decrypted = stored.copy(cookie = cipher.decrypt(stored.cookie, "quark.cookie"))
        // The check reads stored.cookie, the value as it sits in the table, not the decrypted one.
        if (!cipher.isEncrypted(stored.cookie)) {
            raw.upsert(SecureAccountDaos.encryptQuark(cipher, decrypted))
        }
        decrypted
    }
}
