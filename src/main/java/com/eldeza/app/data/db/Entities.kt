package com.eldeza.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bookmark")
data class BookmarkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val link: String,
    val title: String,
    val platform: String,
    val pwd: String = "",
    val category: String = "默认",
    val createTime: Long = System.currentTimeMillis(),
)

/** status: 0 waiting, 1 downloading, 2 paused, 3 done, 4 failed. headers is a JSON object. */
@Entity(tableName = "download_task")
data class DownloadTaskEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val url: String,
    val fileName: String,
    val status: Int = 0,
    val totalBytes: Long = 0,
    val downloadedBytes: Long = 0,
    val headers: String = "{}",
    val platform: String = "",
    val folder: String = "",
    val localPath: String = "",
    val createTime: Long = System.currentTimeMillis(),
)

// One signed-in account per drive: each table holds at most the row with id 0.
@Entity(tableName = "quark_account")
data class QuarkAccountEntity(val cookie: String, val nickname: String = "")

@Entity(tableName = "uc_account")
data class UCAccountEntity(val cookie: String, val nickname: String = "")

@Entity(tableName = "baidu_account")
data class BaiduAccountEntity(val cookie: String, val nickname: String = "")

@Entity(tableName = "c139_account")
data class C139AccountEntity(val cookie: String, val authorization: String, val nickname: String = "")

@Entity(tableName = "pan123_account")
data class Pan123AccountEntity(val accessToken: String, val nickname: String = "")

@Entity(tableName = "xunlei_account")
data class XunleiAccountEntity(
    val accessToken: String,
    val refreshToken: String,
    val deviceId: String,
    val captchaToken: String = "",
    val nickname: String = "",
)
