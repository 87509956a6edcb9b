package com.eldeza.app.data.security

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM for stored credentials. The key is generated once and kept in app-private storage (the
 * platform key store is not there under Robolectric). The label is the associated data, so a value
 * only decrypts for the field it was written for. A value without the prefix is plain text and
 * comes back from decrypt as it is.
 */
class CredentialCipher(context: Context) {
    private val key = File(context.filesDir, "credential.key").let { file ->
        if (file.exists()) SecretKeySpec(file.readBytes(), "AES")
        else KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { file.writeBytes(it.encoded) }
    }

    fun isEncrypted(value: String): Boolean = value.startsWith(PREFIX)

    fun encrypt(value: String, label: String): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val sealed = cipher(Cipher.ENCRYPT_MODE, iv, label).doFinal(value.toByteArray())
        return PREFIX + Base64.encodeToString(iv + sealed, Base64.NO_WRAP)
    }

    /** Throws when the value was sealed with another key or label, or was altered. */
    fun decrypt(value: String, label: String): String {
        if (!isEncrypted(value)) return value
        val bytes = Base64.decode(value.removePrefix(PREFIX), Base64.NO_WRAP)
        return String(cipher(Cipher.DECRYPT_MODE, bytes.copyOf(12), label).doFinal(bytes, 12, bytes.size - 12))
    }

    private fun cipher(mode: Int, iv: ByteArray, label: String) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, key, GCMParameterSpec(128, iv))
        updateAAD(label.toByteArray())
    }

    private companion object {
        const val PREFIX = "enc1:"
    }
}
