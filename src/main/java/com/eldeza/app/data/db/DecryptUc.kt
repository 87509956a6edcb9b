/*
 * Decrypts a stored UC account's cookie on the IO dispatcher; when the stored cookie was
 * plaintext, an encrypted copy is upserted before returning.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decryptUc(
    raw: UCAccountDao,
    stored: UCAccountEntity,
    cipher: CredentialCipher,
): UCAccountEntity = withContext(Dispatchers.IO) {
    SecureAccountDaos.decryptOrClear(raw::clear) {
        val decrypted = stored.copy(cookie = cipher.decrypt(stored.cookie, "uc.cookie"))
        if (!cipher.isEncrypted(stored.cookie)) {
            raw.upsert(SecureAccountDaos.encryptUc(cipher, decrypted))
        }
        // The decrypted entity is returned, not the re-encrypted one that was saved.
        decrypted
    }
}
