package com.eldeza.app

import com.eldeza.app.data.db.BaiduAccountEntity
import com.eldeza.app.data.db.BookmarkEntity
import com.eldeza.app.data.db.C139AccountEntity
import com.eldeza.app.data.db.Pan123AccountEntity
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.db.UCAccountEntity
import com.eldeza.app.data.db.XunleiAccountEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private fun column(table: String, column: String): String? =
        database.query("SELECT `$column` FROM $table", null).use { if (it.moveToFirst()) it.getString(0) else null }

    @Test
    fun bookmarksListNewestFirstWithCategories() = runBlocking {
        val dao = database.bookmarkDao()
        val old = dao.insert(BookmarkEntity(link = "a", title = "A", platform = "quark", category = "电影", createTime = 1))
        dao.insert(BookmarkEntity(link = "b", title = "B", platform = "uc", category = "资料", createTime = 2))
        dao.insert(BookmarkEntity(link = "c", title = "C", platform = "uc", category = "电影", createTime = 3))
        assertEquals(listOf("C", "B", "A"), dao.observeAll().first().map { it.title })
        assertEquals(listOf("电影", "资料"), dao.observeCategories().first())
        dao.updateCategory(old, "资料")
        dao.delete(old + 2)
        assertEquals(listOf("B" to "资料", "A" to "资料"), dao.observeAll().first().map { it.title to it.category })
        assertEquals(listOf("资料"), dao.observeCategories().first())
    }

    @Test
    fun accountsAreCiphertextAtRestAndPlainWhenRead() = runBlocking {
        val db = database
        db.quarkAccountDao().upsert(QuarkAccountEntity("qk=1", "alice"))
        db.ucAccountDao().upsert(UCAccountEntity("uc=2", "bob"))
        db.baiduAccountDao().upsert(BaiduAccountEntity("bd=3", "carol"))
        db.c139AccountDao().upsert(C139AccountEntity("c139=4", "Basic-d4", "dave"))
        db.pan123AccountDao().upsert(Pan123AccountEntity("tok-123", "erin"))
        db.xunleiAccountDao().upsert(XunleiAccountEntity("at", "rt", "dev", "cap", "frank"))
        for ((table, col, plain) in listOf(
            Triple("quark_account", "cookie", "qk=1"), Triple("uc_account", "cookie", "uc=2"), Triple("baidu_account", "cookie", "bd=3"),
            Triple("c139_account", "authorization", "Basic-d4"), Triple("pan123_account", "accessToken", "tok-123"), Triple("xunlei_account", "refreshToken", "rt"),
        )) {
            val stored = column(table, col)!!
            assertTrue("$table.$col is encrypted", db.cipher.isEncrypted(stored))
            assertFalse(stored.contains(plain))
        }
        assertEquals("qk=1", db.quarkAccountDao().getAccount()!!.cookie)
        assertEquals("uc=2", db.ucAccountDao().observeAccount().first()!!.cookie)
        assertEquals("bd=3", db.baiduAccountDao().observeAccount().first()!!.cookie)
        assertEquals(C139AccountEntity("c139=4", "Basic-d4", "dave"), db.c139AccountDao().getAccount())
        assertEquals("tok-123", db.pan123AccountDao().observeAccount().first()!!.accessToken)
        assertEquals(XunleiAccountEntity("at", "rt", "dev", "cap", "frank"), db.xunleiAccountDao().observeAccount().first())
    }

    @Test
    fun plaintextRowIsReencryptedAndBadRowCleared() = runBlocking {
        val db = database
        val sql = db.openHelper.writableDatabase
        sql.execSQL("INSERT INTO quark_account (id, cookie, nickname) VALUES (0, 'plain=1', 'alice')")
        assertEquals("plain=1", db.quarkAccountDao().getAccount()!!.cookie)
        assertTrue(db.cipher.isEncrypted(column("quark_account", "cookie")!!))
        assertEquals("plain=1", db.quarkAccountDao().getAccount()!!.cookie)

        // A value sealed for another field does not open under this one.
        sql.execSQL("INSERT INTO pan123_account (id, accessToken, nickname) VALUES (0, ?, 'erin')", arrayOf(db.cipher.encrypt("t", "quark.cookie")))
        assertNull(db.pan123AccountDao().getAccount())
        assertNull(column("pan123_account", "accessToken"))
    }
}
