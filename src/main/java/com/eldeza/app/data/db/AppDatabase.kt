package com.eldeza.app.data.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.eldeza.app.data.security.CredentialCipher

/**
 * The app's Room database. Its account getters hand out the encrypting DAOs, so callers write
 * ciphertext and read plain text; the raw table DAOs stay inside the data layer.
 */
abstract class AppDatabase : RoomDatabase() {
    internal lateinit var cipher: CredentialCipher

    abstract fun bookmarkDao(): BookmarkDao
    abstract fun downloadTaskDao(): DownloadTaskDao
    internal abstract fun rawQuarkAccountDao(): QuarkAccountDao
    internal abstract fun rawUcAccountDao(): UCAccountDao
    internal abstract fun rawXunleiAccountDao(): XunleiAccountDao
    internal abstract fun rawBaiduAccountDao(): BaiduAccountDao
    internal abstract fun rawC139AccountDao(): C139AccountDao
    internal abstract fun rawPan123AccountDao(): Pan123AccountDao

    fun quarkAccountDao(): QuarkAccountDao = EncryptingQuarkAccountDao(rawQuarkAccountDao(), cipher)
    fun ucAccountDao(): UCAccountDao = EncryptingUcAccountDao(rawUcAccountDao(), cipher)
    fun xunleiAccountDao(): XunleiAccountDao = EncryptingXunleiAccountDao(rawXunleiAccountDao(), cipher)
    fun baiduAccountDao(): BaiduAccountDao = EncryptingBaiduAccountDao(rawBaiduAccountDao(), cipher)
    fun c139AccountDao(): C139AccountDao = C139EncryptingAccountDao(rawC139AccountDao(), cipher)
    fun pan123AccountDao(): Pan123AccountDao = EncryptingPan123AccountDao(rawPan123AccountDao(), cipher)

    companion object {
        @Volatile private var instance: AppDatabase? = null
        @Volatile private var owner: Context? = null

        /** One instance per application. */
        fun get(context: Context): AppDatabase = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { owner === app } ?: Room.databaseBuilder(app, AppDatabase::class.java, "app.db").build()
                .also { it.cipher = CredentialCipher(app); instance = it; owner = app }
        }
    }
}
