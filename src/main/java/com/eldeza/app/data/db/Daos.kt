package com.eldeza.app.data.db

import kotlinx.coroutines.flow.Flow

interface BookmarkDao {
    suspend fun insert(bookmarkEntity: BookmarkEntity): Long
    suspend fun updateCategory(id: Long, category: String)
    suspend fun delete(id: Long)
    fun observeAll(): Flow<List<BookmarkEntity>>
    fun observeCategories(): Flow<List<String>>
}

interface DownloadTaskDao {
    fun observeAll(): Flow<List<DownloadTaskEntity>>
    suspend fun getAll(): List<DownloadTaskEntity>
    suspend fun get(id: Long): DownloadTaskEntity?
    suspend fun insert(task: DownloadTaskEntity): Long
    suspend fun update(task: DownloadTaskEntity)
    suspend fun delete(id: Long)
}

/** The account DAOs share one shape: the signed-in account, or null. */
interface AccountDao<E> {
    fun observeAccount(): Flow<E?>
    suspend fun upsert(account: E)
    suspend fun getAccount(): E?
    suspend fun clear()
}

interface QuarkAccountDao : AccountDao<QuarkAccountEntity>
interface UCAccountDao : AccountDao<UCAccountEntity>
interface BaiduAccountDao : AccountDao<BaiduAccountEntity>
interface C139AccountDao : AccountDao<C139AccountEntity>
interface Pan123AccountDao : AccountDao<Pan123AccountEntity>
interface XunleiAccountDao : AccountDao<XunleiAccountEntity>
