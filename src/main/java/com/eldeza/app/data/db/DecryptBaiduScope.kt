/*
 * Decrypts the stored Baidu account's cookie inside SecureAccountDaos.decryptOrClear, which is
 * also given dao::clear. If the stored cookie was not yet encrypted, the account is saved again in
 * encrypted form.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.decryptBaiduScope(
    dao: BaiduAccountDao,
    stored: BaiduAccountEntity,
    cipher: CredentialCipher,
): BaiduAccountEntity = SecureAccountDaos.decryptOrClear(dao::clear) {
    val decrypted = stored.copy(cookie = cipher.decrypt(stored.cookie, "baidu.cookie"))
    // A cookie still stored in plain text is written back encrypted.
    if (!cipher.isEncrypted(stored.cookie)) {
        dao.upsert(SecureAccountDaos.encryptBaidu(cipher, decrypted))
    }
    // The caller gets the plain-text copy, not the version that was written back.
    decrypted
}
