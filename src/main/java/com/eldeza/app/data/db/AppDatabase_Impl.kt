package com.eldeza.app.data.db

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomMasterTable
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.Callable

private const val HASH = "eldeza-app-1"

private val tables = mapOf(
        "bookmark" to "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `link` TEXT NOT NULL, `title` TEXT NOT NULL, `platform` TEXT NOT NULL, `pwd` TEXT NOT NULL, `category` TEXT NOT NULL, `createTime` INTEGER NOT NULL",
        "download_task" to "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `fileName` TEXT NOT NULL, `status` INTEGER NOT NULL, `totalBytes` INTEGER NOT NULL, `downloadedBytes` INTEGER NOT NULL, `headers` TEXT NOT NULL, `platform` TEXT NOT NULL, `folder` TEXT NOT NULL, `localPath` TEXT NOT NULL, `createTime` INTEGER NOT NULL",
        "quark_account" to "`id` INTEGER PRIMARY KEY NOT NULL, `cookie` TEXT NOT NULL, `nickname` TEXT NOT NULL",
        "uc_account" to "`id` INTEGER PRIMARY KEY NOT NULL, `cookie` TEXT NOT NULL, `nickname` TEXT NOT NULL",
        "baidu_account" to "`id` INTEGER PRIMARY KEY NOT NULL, `cookie` TEXT NOT NULL, `nickname` TEXT NOT NULL",
        "c139_account" to "`id` INTEGER PRIMARY KEY NOT NULL, `cookie` TEXT NOT NULL, `authorization` TEXT NOT NULL, `nickname` TEXT NOT NULL",
        "pan123_account" to "`id` INTEGER PRIMARY KEY NOT NULL, `accessToken` TEXT NOT NULL, `nickname` TEXT NOT NULL",
        "xunlei_account" to "`id` INTEGER PRIMARY KEY NOT NULL, `accessToken` TEXT NOT NULL, `refreshToken` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `captchaToken` TEXT NOT NULL, `nickname` TEXT NOT NULL",
)

/** Written by hand in place of what Room's processor would generate. */
class AppDatabase_Impl : AppDatabase() {

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                tables.forEach { (name, columns) -> db.execSQL("CREATE TABLE IF NOT EXISTS `$name` ($columns)") }
                db.execSQL(RoomMasterTable.CREATE_QUERY)
                db.execSQL(RoomMasterTable.createInsertQuery(HASH))
            }
            override fun dropAllTables(db: SupportSQLiteDatabase) = tables.keys.forEach { db.execSQL("DROP TABLE IF EXISTS `$it`") }
            override fun onCreate(db: SupportSQLiteDatabase) {}
            override fun onOpen(db: SupportSQLiteDatabase) {
                mDatabase = db
                internalInitInvalidationTracker(db)
            }
            override fun onPreMigrate(db: SupportSQLiteDatabase) {}
            override fun onPostMigrate(db: SupportSQLiteDatabase) {}
            override fun onValidateSchema(db: SupportSQLiteDatabase) = RoomOpenHelper.ValidationResult(true, null)
        }, HASH, HASH)
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build()
        )
    }

    override fun createInvalidationTracker() = InvalidationTracker(this, HashMap(), HashMap(), *tables.keys.toTypedArray())

    override fun clearAllTables() = tables.keys.forEach { openHelper.writableDatabase.execSQL("DELETE FROM `$it`") }

    private val bookmarks by lazy { BookmarkDao_Impl(this) }
    private val downloads by lazy { DownloadTaskDao_Impl(this) }
    override fun bookmarkDao(): BookmarkDao = bookmarks
    override fun downloadTaskDao(): DownloadTaskDao = downloads
    override fun rawQuarkAccountDao(): QuarkAccountDao = object : QuarkAccountDao, AccountDao<QuarkAccountEntity> by
        AccountTable(this, "quark_account", listOf("cookie", "nickname"), { QuarkAccountEntity(it.getString(1), it.getString(2)) }, { listOf(it.cookie, it.nickname) }) {}
    override fun rawUcAccountDao(): UCAccountDao = object : UCAccountDao, AccountDao<UCAccountEntity> by
        AccountTable(this, "uc_account", listOf("cookie", "nickname"), { UCAccountEntity(it.getString(1), it.getString(2)) }, { listOf(it.cookie, it.nickname) }) {}
    override fun rawBaiduAccountDao(): BaiduAccountDao = object : BaiduAccountDao, AccountDao<BaiduAccountEntity> by
        AccountTable(this, "baidu_account", listOf("cookie", "nickname"), { BaiduAccountEntity(it.getString(1), it.getString(2)) }, { listOf(it.cookie, it.nickname) }) {}
    override fun rawC139AccountDao(): C139AccountDao = object : C139AccountDao, AccountDao<C139AccountEntity> by
        AccountTable(this, "c139_account", listOf("cookie", "authorization", "nickname"), { C139AccountEntity(it.getString(1), it.getString(2), it.getString(3)) }, { listOf(it.cookie, it.authorization, it.nickname) }) {}
    override fun rawPan123AccountDao(): Pan123AccountDao = object : Pan123AccountDao, AccountDao<Pan123AccountEntity> by
        AccountTable(this, "pan123_account", listOf("accessToken", "nickname"), { Pan123AccountEntity(it.getString(1), it.getString(2)) }, { listOf(it.accessToken, it.nickname) }) {}
    override fun rawXunleiAccountDao(): XunleiAccountDao = object : XunleiAccountDao, AccountDao<XunleiAccountEntity> by
        AccountTable(this, "xunlei_account", listOf("accessToken", "refreshToken", "deviceId", "captchaToken", "nickname"),
            { XunleiAccountEntity(it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5)) },
            { listOf(it.accessToken, it.refreshToken, it.deviceId, it.captchaToken, it.nickname) }) {}
}

/** One account table: the row with id 0, read as an entity, written from its column values. */
internal class AccountTable<E>(
    private val db: RoomDatabase,
    private val table: String,
    private val columns: List<String>,
    private val read: (Cursor) -> E,
    private val values: (E) -> List<Any?>,
) : AccountDao<E> {
    private fun row(): E? = db.query(SimpleSQLiteQuery("SELECT * FROM `$table` WHERE id = 0")).use { if (it.moveToFirst()) read(it) else null }

    override fun observeAccount(): Flow<E?> = CoroutinesRoom.createFlow(db, false, arrayOf(table), Callable { row() })

    override suspend fun getAccount(): E? = CoroutinesRoom.execute(db, false, Callable { row() })

    override suspend fun upsert(account: E) {
        write("INSERT OR REPLACE INTO `$table` (`id`, ${columns.joinToString { "`$it`" }}) VALUES (0${", ?".repeat(columns.size)})", values(account))
    }

    override suspend fun clear() {
        write("DELETE FROM `$table`", emptyList())
    }

    private suspend fun write(sql: String, args: List<Any?>) {
        // Inside a Room transaction, so that its end tells the observing flows.
        CoroutinesRoom.execute(db, true, Callable { db.runInTransaction { db.openHelper.writableDatabase.execSQL(sql, args.toTypedArray()) } })
    }
}
