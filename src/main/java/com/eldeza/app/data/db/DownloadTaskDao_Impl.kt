package com.eldeza.app.data.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.CoroutinesRoom
import androidx.sqlite.db.SimpleSQLiteQuery
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.Callable

/** Room DAO for the download-task table, written by hand as BookmarkDao_Impl is. */
class DownloadTaskDao_Impl(private val db: AppDatabase) : DownloadTaskDao {
    private fun select(where: String, vararg args: Any): List<DownloadTaskEntity> =
        db.query(SimpleSQLiteQuery("SELECT * FROM download_task $where ORDER BY createTime DESC, id DESC", args)).use { c ->
            generateSequence { if (c.moveToNext()) read(c) else null }.toList()
        }

    private fun read(c: Cursor) = DownloadTaskEntity(
        c.getLong(c.getColumnIndexOrThrow("id")), c.getString(c.getColumnIndexOrThrow("url")),
        c.getString(c.getColumnIndexOrThrow("fileName")), c.getInt(c.getColumnIndexOrThrow("status")),
        c.getLong(c.getColumnIndexOrThrow("totalBytes")), c.getLong(c.getColumnIndexOrThrow("downloadedBytes")),
        c.getString(c.getColumnIndexOrThrow("headers")), c.getString(c.getColumnIndexOrThrow("platform")),
        c.getString(c.getColumnIndexOrThrow("folder")), c.getString(c.getColumnIndexOrThrow("localPath")),
        c.getLong(c.getColumnIndexOrThrow("createTime")),
    )

    private fun values(t: DownloadTaskEntity) = ContentValues().apply {
        if (t.id != 0L) put("id", t.id)
        put("url", t.url); put("fileName", t.fileName); put("status", t.status); put("totalBytes", t.totalBytes)
        put("downloadedBytes", t.downloadedBytes); put("headers", t.headers); put("platform", t.platform)
        put("folder", t.folder); put("localPath", t.localPath); put("createTime", t.createTime)
    }

    override fun observeAll(): Flow<List<DownloadTaskEntity>> =
        CoroutinesRoom.createFlow(db, false, arrayOf("download_task"), Callable { select("") })

    override suspend fun getAll() = CoroutinesRoom.execute(db, false, Callable { select("") })

    override suspend fun get(id: Long) = CoroutinesRoom.execute(db, false, Callable { select("WHERE id = ?", id).firstOrNull() })

    override suspend fun insert(task: DownloadTaskEntity): Long = write { insert("download_task", SQLiteDatabase.CONFLICT_ABORT, values(task)) }

    // Block bodies: a Unit function that tail-calls execute resumes its caller twice under Robolectric.
    override suspend fun update(task: DownloadTaskEntity) {
        write { update("download_task", SQLiteDatabase.CONFLICT_REPLACE, values(task), "id = ?", arrayOf(task.id)) }
    }

    override suspend fun delete(id: Long) {
        write { delete("download_task", "id = ?", arrayOf(id)) }
    }

    /** Writes inside a Room transaction, whose end tells the observing flows. */
    private suspend fun <T> write(block: androidx.sqlite.db.SupportSQLiteDatabase.() -> T): T =
        CoroutinesRoom.execute(db, true, Callable { db.runInTransaction(Callable { db.openHelper.writableDatabase.block() }) })
}
