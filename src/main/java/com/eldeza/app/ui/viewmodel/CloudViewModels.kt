/*
 * Drives the file browser for each drive and the quota overview. CloudViewModel keeps a stack of
 * opened folders, whose last id is the folder that refresh lists, and clears the selection after
 * each listing. When downloading, it expands folders recursively and hands each file's direct link
 * to DownloadManager. The drive subclasses build request headers from credentials read through
 * suspend lambdas on every call, so a newer sign-in is picked up without recreating the view
 * model. QuarkCloudViewModel adds file actions that refresh the listing afterwards, and
 * DriveQuotaViewModel fetches one quota per drive concurrently.
 */
package com.eldeza.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.network.BaiduApi
import com.eldeza.app.data.network.C139Api
import com.eldeza.app.data.network.DriveApi
import com.eldeza.app.data.network.Pan123Api
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.Quota
import com.eldeza.app.data.network.UCApi
import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.network.bearerHeaders
import com.eldeza.app.data.network.cookieHeaders
import com.eldeza.app.data.network.model.ShareFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** A drive's file browser state; every drive's browser shares it. */
sealed interface QuarkCloudUiState {
    data object Loading : QuarkCloudUiState
    data class Loaded(val files: List<ShareFile>) : QuarkCloudUiState
    data class Error(val message: String) : QuarkCloudUiState
}

/**
 * Browses the signed-in account's own drive: folders open and go back, files are selected and
 * downloaded into the queue (a folder's files under its name). The credentials are read on each use.
 */
open class CloudViewModel(
    val api: DriveApi,
    protected val headers: suspend () -> Map<String, String>,
    private val downloadManager: DownloadManager,
) : ViewModel() {
    /**
     * Stays Loading until refresh is first called; this class does not list the root by itself.
     */
    var state by mutableStateOf<QuarkCloudUiState>(QuarkCloudUiState.Loading)
        protected set
    /**
     * Stack of opened folders from the root; empty means the root.
     */
    val path = mutableStateListOf<ShareFile>()
    val selected = mutableStateListOf<ShareFile>()
    /**
     * Id of the folder being shown, or the empty string for the root, which is passed to listDrive
     * as it is.
     */
    val dir get() = path.lastOrNull()?.id ?: ""

    fun refresh() {
        viewModelScope.launch {
            state = QuarkCloudUiState.Loading
            // An Error keeps only the user text. The selection is cleared after either outcome,
            // because the old items may not be in the new listing.
            state = try {
                QuarkCloudUiState.Loaded(api.listDrive(dir, headers()))
            } catch (e: Exception) {
                QuarkCloudUiState.Error(errorText(e))
            }
            selected.clear()
        }
    }

    fun openFolder(folder: ShareFile) {
        path.add(folder)
        refresh()
    }

    /** Up one folder; false at the top. */
    fun back(): Boolean {
        // At the root the caller gets false, so it can handle back itself.
        if (path.isEmpty()) return false
        path.removeAt(path.lastIndex)
        refresh()
        return true
    }

    fun toggle(file: ShareFile) {
        // remove returns false when the file wasn't selected, so one call flips its membership.
        if (!selected.remove(file)) selected.add(file)
    }

    fun selectAll() {
        val files = (state as? QuarkCloudUiState.Loaded)?.files ?: return
        // Works as a toggle by count: with 3 files and 3 selected it clears; with 2 of 3 selected
        // it selects all 3. Outside the Loaded state it does nothing.
        if (selected.size == files.size) selected.clear() else { selected.clear(); selected.addAll(files) }
    }

    /**
     * The default copies the selection at call time, so clearing the selection later doesn't
     * change what is downloaded.
     */
    fun download(files: List<ShareFile> = selected.toList()) {
        viewModelScope.launch {
            try {
                // Headers are fetched once and reused for every listing and link request in this
                // batch.
                val h = headers()
                suspend fun add(file: ShareFile, folder: String) {
                    // Folders are listed and recursed into with their name appended to the path. A
                    // top-level folder A holding folder B holding file f enqueues f under A/B,
                    // while a top-level file gets the empty folder. Each file needs its own link
                    // request and is tagged with the drive's platform.
                    if (file.isDir) api.listDrive(file.id, h).forEach { add(it, if (folder.isEmpty()) file.name else "$folder/${file.name}") }
                    else api.driveLink(file, h).let { downloadManager.enqueue(it.url, file.name, file.size, it.headers, api.platform, folder) }
                }
                // The first failure stops the batch. Files already enqueued stay queued, the
                // selection is kept, and the error text shows in the snackbar.
                files.forEach { add(it, "") }
                selected.clear()
                com.eldeza.app.ui.SnackbarController.show("已加入下载队列")
            } catch (e: Exception) {
                com.eldeza.app.ui.SnackbarController.show(errorText(e))
            }
        }
    }
}

/** Quark's browser also moves (through a folder picker), shares, renames and deletes. */
class QuarkCloudViewModel(private val quarkApi: QuarkApi, private val cookie: suspend () -> String?, downloadManager: DownloadManager) :
    CloudViewModel(quarkApi, { cookieHeaders(cookie()) }, downloadManager) {
    /** The folder picker's path and the folders it shows. */
    val movePath = mutableStateListOf<ShareFile>()
    // Holds only folders, since the picker chooses a target folder. A failed listing shows as
    // empty rather than as an error.
    var moveFolders by mutableStateOf<List<ShareFile>>(emptyList())
        private set

    fun openMoveFolder(dir: ShareFile?) {
        // null resets the picker to the root. Any folder is pushed, so the picker only goes deeper
        // until it is reset.
        if (dir == null) movePath.clear() else movePath.add(dir)
        viewModelScope.launch {
            moveFolders = runCatching { quarkApi.listDrive(movePath.lastOrNull()?.id ?: "", headers()).filter { it.isDir } }.getOrDefault(emptyList())
        }
    }

    // Every action refreshes the listing afterwards, even after a failure, whose text goes to the
    // snackbar.
    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { block() }.onFailure { com.eldeza.app.ui.SnackbarController.show(errorText(it)) }
            refresh()
        }
    }

    // Unlike browsing, these calls take the raw cookie rather than the built headers.
    fun rename(file: ShareFile, name: String) = act { quarkApi.rename(file, name, cookie()) }
    // The target is the picker's current folder, or the root when movePath is empty.
    fun move(files: List<ShareFile>) = act { quarkApi.move(files, movePath.lastOrNull()?.id ?: "", cookie()) }
    fun delete(files: List<ShareFile>) = act { quarkApi.delete(files, cookie()) }

    /** Shares the files; the new share's id goes to onShared. */
    fun share(files: List<ShareFile>, onShared: (String) -> Unit) = act { onShared(quarkApi.share(files, cookie())) }

    class Factory(api: QuarkApi, cookie: suspend () -> String?, downloadManager: DownloadManager) : VmFactory({ QuarkCloudViewModel(api, cookie, downloadManager) })
}

/**
 * Same browser as the base class; only the header source differs per drive. UC, Baidu and C139
 * send cookie headers, and Pan123 sends bearer headers.
 */
class UCCoudViewModel(api: UCApi, cookie: suspend () -> String?, downloadManager: DownloadManager) : CloudViewModel(api, { cookieHeaders(cookie()) }, downloadManager) {
    class Factory(api: UCApi, cookie: suspend () -> String?, downloadManager: DownloadManager) : VmFactory({ UCCoudViewModel(api, cookie, downloadManager) })
}

class BaiduCloudViewModel(api: BaiduApi, cookie: suspend () -> String?, downloadManager: DownloadManager) : CloudViewModel(api, { cookieHeaders(cookie()) }, downloadManager) {
    class Factory(api: BaiduApi, cookie: suspend () -> String?, downloadManager: DownloadManager) : VmFactory({ BaiduCloudViewModel(api, cookie, downloadManager) })
}

class C139CloudViewModel(api: C139Api, cookie: suspend () -> String?, downloadManager: DownloadManager) : CloudViewModel(api, { cookieHeaders(cookie()) }, downloadManager) {
    class Factory(api: C139Api, cookie: suspend () -> String?, downloadManager: DownloadManager) : VmFactory({ C139CloudViewModel(api, cookie, downloadManager) })
}

class Pan123CloudViewModel(api: Pan123Api, token: suspend () -> String?, downloadManager: DownloadManager) : CloudViewModel(api, { bearerHeaders(token()) }, downloadManager) {
    class Factory(api: Pan123Api, token: suspend () -> String?, downloadManager: DownloadManager) : VmFactory({ Pan123CloudViewModel(api, token, downloadManager) })
}

class XunleiCloudViewModel(
    api: XunleiApi, token: suspend () -> String?, deviceId: suspend () -> String?, captchaToken: suspend () -> String?, downloadManager: DownloadManager,
) : CloudViewModel(api, { api.headers(token(), deviceId(), captchaToken()) }, downloadManager) {
    class Factory(api: XunleiApi, token: suspend () -> String?, deviceId: suspend () -> String?, captchaToken: suspend () -> String?, downloadManager: DownloadManager) :
        VmFactory({ XunleiCloudViewModel(api, token, deviceId, captchaToken, downloadManager) })
}

/** Each signed-in drive's quota, refreshed on demand. */
class DriveQuotaViewModel(private val sources: List<Pair<DriveApi, suspend () -> Map<String, String>?>>) : ViewModel() {
    /**
     * One flow per source, in the same order as sources.
     */
    private val quotas = sources.map { MutableStateFlow<Quota?>(null) }
    /**
     * These fixed indexes assume the Factory's order (Quark, UC, Xunlei, Baidu, C139, Pan123) and
     * need at least six sources.
     */
    val quarkQuota: StateFlow<Quota?> = quotas[0]
    val ucQuota: StateFlow<Quota?> = quotas[1]
    val xunleiQuota: StateFlow<Quota?> = quotas[2]
    val baiduQuota: StateFlow<Quota?> = quotas[3]
    val c139Quota: StateFlow<Quota?> = quotas[4]
    val pan123Quota: StateFlow<Quota?> = quotas[5]

    init {
        // Quotas start loading as soon as the view model is created.
        refresh()
    }

    fun refresh() {
        // One coroutine per drive, so a slow drive doesn't hold up the others. Null headers,
        // meaning no credential, leave that quota null, and so does a failing quota call.
        sources.forEachIndexed { i, (api, headers) ->
            viewModelScope.launch { quotas[i].value = headers()?.let { runCatching { api.quota(it) }.getOrNull() } }
        }
    }

    class Factory(
        quarkApi: QuarkApi, quarkCookie: suspend () -> String?, ucApi: UCApi, ucCookie: suspend () -> String?,
        xunleiApi: XunleiApi, xunleiToken: suspend () -> String?, xunleiDevice: suspend () -> String?, xunleiCaptcha: suspend () -> String?,
        baiduApi: BaiduApi, baiduCookie: suspend () -> String?, c139Api: C139Api, c139Cookie: suspend () -> String?,
        pan123Api: Pan123Api, pan123Token: suspend () -> String?,
    ) : VmFactory({
        /**
         * Each header lambda yields null when its credential is missing, which refresh treats as
         * not signed in. For Xunlei only the token must be present; the device id and captcha
         * token may be null.
         */
        DriveQuotaViewModel(listOf(
            quarkApi to suspend { quarkCookie()?.let { cookieHeaders(it) } },
            ucApi to suspend { ucCookie()?.let { cookieHeaders(it) } },
            xunleiApi to suspend { xunleiToken()?.let { xunleiApi.headers(it, xunleiDevice(), xunleiCaptcha()) } },
            baiduApi to suspend { baiduCookie()?.let { cookieHeaders(it) } },
            c139Api to suspend { c139Cookie()?.let { cookieHeaders(it) } },
            pan123Api to suspend { pan123Token()?.let { bearerHeaders(it) } },
        ))
    })
}
