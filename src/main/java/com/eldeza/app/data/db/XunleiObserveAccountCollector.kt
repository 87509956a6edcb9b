/*
 * Forwards each Xunlei account emitted upstream to a downstream collector after decrypting it with
 * SecureAccountDaos.decryptXunlei, and passes null values through as null.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.FlowCollector

class XunleiObserveAccountCollector(
    private val collector: FlowCollector<XunleiAccountEntity?>,
    private val dao: XunleiAccountDao,
    private val cipher: CredentialCipher,
) : FlowCollector<XunleiAccountEntity?> {
    override suspend fun emit(value: XunleiAccountEntity?) {
        // Returning early here means a null value never reaches the decryption call.
        val row = value ?: run {
            collector.emit(null)
            return
        }
        val dec = SecureAccountDaos.decryptXunlei(dao, cipher, row)
        collector.emit(dec)
    }
}
