/*
 * Decrypts Xunlei account rows as they are collected: each collect subscribes to the source flow
 * through a new XunleiObserveAccountCollector that wraps the caller's collector.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class XunleiObserveAccountFlow(
    private val source: Flow<XunleiAccountEntity?>,
    private val dao: XunleiAccountDao,
    private val cipher: CredentialCipher,
) : Flow<XunleiAccountEntity?> {
    override suspend fun collect(collector: FlowCollector<XunleiAccountEntity?>) {
        source.collect(XunleiObserveAccountCollector(collector, dao, cipher))
    }
}
