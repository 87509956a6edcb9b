/*
 * Decrypts a stored Pan123 account's access token on the IO dispatcher, and saves the row back
 * encrypted when the stored token was plaintext.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decryptPan123(
    raw: Pan123AccountDao,
    stored: Pan123AccountEntity,
    cipher: CredentialCipher,
): Pan123AccountEntity = withContext(Dispatchers.IO) {
    SecureAccountDaos.decryptOrClear(raw::clear) {
        // Only accessToken changes, and copy keeps every other field as stored.
        val decrypted = stored.copy(
            accessToken = cipher.decrypt(stored.accessToken, "pan123.accessToken"),
        )
        // Rows still holding plaintext are re-saved in encrypted form.
        if (!cipher.isEncrypted(stored.accessToken)) {
            raw.upsert(SecureAccountDaos.encryptPan123(cipher, decrypted))
        }
        // The decrypted form is returned either way.
        decrypted
    }
}
