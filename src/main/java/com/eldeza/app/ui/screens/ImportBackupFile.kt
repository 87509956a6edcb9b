/*
 * Reads a chosen backup file as text, then either restores it at once or holds it for an
 * authentication dialog when it is encrypted. The isImporting flag covers the whole operation and
 * is reset in finally on every exit, including the early return.
 */
package com.eldeza.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.eldeza.app.data.backup.AuthBackupManager
import com.eldeza.app.data.backup.AuthCrypto
import com.eldeza.app.ui.SnackbarController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importBackupFile(
    isImporting: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    pendingImportContent: MutableState<String?>,
    showImportAuthDialog: MutableState<Boolean>,
    manager: AuthBackupManager,
) {
    isImporting.value = true
    try {
        val content = runCatching {
            // A null stream, a failed read or a thrown exception all end up as null content here.
            context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        }.getOrNull()
        if (content == null) {
            SnackbarController.show("读取文件失败")
            return
        }
        // Encrypted backups are kept pending until the user authenticates in the dialog
        if (AuthCrypto.isEncrypted(content)) {
            pendingImportContent.value = content
            showImportAuthDialog.value = true
        } else {
            // Runs the import on the IO dispatcher. Its returned count fills the success message,
            // and any exception shows a snackbar instead of propagating.
            runCatching { withContext(Dispatchers.IO) { manager.importJson(content) } }
                .onSuccess { SnackbarController.show("已恢复 $it 个平台的认证信息") }
                .onFailure { SnackbarController.show("导入失败：${it.message}") }
        }
    } finally {
        isImporting.value = false
    }
}
