/*
 * Handles a C139 account the same way decryptBaiduScope handles a Baidu one, except that both the
 * cookie and the authorization are decrypted, each under its own label.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher

internal suspend fun decryptC139OrClear(
    dao: C139AccountDao,
    stored: C139AccountEntity,
    cipher: CredentialCipher,
): C139AccountEntity = SecureAccountDaos.decryptOrClear(dao::clear) {
    val decrypted = stored.copy(
        cookie = cipher.decrypt(stored.cookie, "c139.cookie"),
        authorization = cipher.decrypt(stored.authorization, "c139.authorization"),
    )
    // Credentials still stored in plain text are written back encrypted.
    if (!cipher.isEncrypted(stored.cookie) || !cipher.isEncrypted(stored.authorization)) {
        // If either field is plain text, the whole decrypted entity goes through encryptC139 and
        // is upserted.
        dao.upsert(SecureAccountDaos.encryptC139(cipher, decrypted))
    }
    decrypted
}
