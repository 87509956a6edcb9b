package com.eldeza.app.data.backup

import android.util.Base64
import com.eldeza.app.data.db.BaiduAccountDao
import com.eldeza.app.data.db.BaiduAccountEntity
import com.eldeza.app.data.db.C139AccountDao
import com.eldeza.app.data.db.C139AccountEntity
import com.eldeza.app.data.db.Pan123AccountDao
import com.eldeza.app.data.db.Pan123AccountEntity
import com.eldeza.app.data.db.QuarkAccountDao
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.db.UCAccountDao
import com.eldeza.app.data.db.UCAccountEntity
import com.eldeza.app.data.db.XunleiAccountDao
import com.eldeza.app.data.db.XunleiAccountEntity
import org.json.JSONObject
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Exports the six drives' accounts to JSON and restores them from it. */
class AuthBackupManager(
    private val quark: QuarkAccountDao,
    private val uc: UCAccountDao,
    private val xunlei: XunleiAccountDao,
    private val baidu: BaiduAccountDao,
    private val c139: C139AccountDao,
    private val pan123: Pan123AccountDao,
) {
    suspend fun export(): String = JSONObject().apply {
        put("version", 1)
        quark.getAccount()?.let { put("quark", JSONObject().put("cookie", it.cookie).put("nickname", it.nickname)) }
        uc.getAccount()?.let { put("uc", JSONObject().put("cookie", it.cookie).put("nickname", it.nickname)) }
        baidu.getAccount()?.let { put("baidu", JSONObject().put("cookie", it.cookie).put("nickname", it.nickname)) }
        c139.getAccount()?.let { put("c139", JSONObject().put("cookie", it.cookie).put("authorization", it.authorization).put("nickname", it.nickname)) }
        pan123.getAccount()?.let { put("pan123", JSONObject().put("accessToken", it.accessToken).put("nickname", it.nickname)) }
        xunlei.getAccount()?.let {
            put("xunlei", JSONObject().put("accessToken", it.accessToken).put("refreshToken", it.refreshToken)
                .put("deviceId", it.deviceId).put("captchaToken", it.captchaToken).put("nickname", it.nickname))
        }
    }.toString()

    /** Restores what the backup holds; returns how many platforms it restored. */
    suspend fun importJson(content: String): Int {
        val json = JSONObject(content)
        var count = 0
        suspend fun restore(key: String, save: suspend (JSONObject) -> Unit) {
            json.optJSONObject(key)?.let { save(it); count++ }
        }
        restore("quark") { quark.upsert(QuarkAccountEntity(it.getString("cookie"), it.optString("nickname"))) }
        restore("uc") { uc.upsert(UCAccountEntity(it.getString("cookie"), it.optString("nickname"))) }
        restore("baidu") { baidu.upsert(BaiduAccountEntity(it.getString("cookie"), it.optString("nickname"))) }
        restore("c139") { c139.upsert(C139AccountEntity(it.getString("cookie"), it.getString("authorization"), it.optString("nickname"))) }
        restore("pan123") { pan123.upsert(Pan123AccountEntity(it.getString("accessToken"), it.optString("nickname"))) }
        restore("xunlei") {
            xunlei.upsert(XunleiAccountEntity(it.getString("accessToken"), it.getString("refreshToken"), it.getString("deviceId"), it.optString("captchaToken"), it.optString("nickname")))
        }
        return count
    }
}

/** Password protection of a backup file: AES-GCM under a PBKDF2 key from the password. */
object AuthCrypto {
    private const val MAGIC = "YUNXBAK1:"

    fun isEncrypted(content: String) = content.startsWith(MAGIC)

    fun encrypt(content: String, password: String): String {
        val salt = random(16)
        val iv = random(12)
        val sealed = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(content.toByteArray())
        return MAGIC + Base64.encodeToString(salt + iv + sealed, Base64.NO_WRAP)
    }

    /** Throws javax.crypto.AEADBadTagException when the password is wrong. */
    fun decrypt(content: String, password: String): String {
        val bytes = Base64.decode(content.removePrefix(MAGIC), Base64.NO_WRAP)
        return String(cipher(Cipher.DECRYPT_MODE, password, bytes.copyOf(16), bytes.copyOfRange(16, 28)).doFinal(bytes, 28, bytes.size - 28))
    }

    private fun random(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }

    private fun cipher(mode: Int, password: String, salt: ByteArray, iv: ByteArray): Cipher {
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 20000, 256)).encoded
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }
    }
}
