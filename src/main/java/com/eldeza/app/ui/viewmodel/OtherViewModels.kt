/*
 * Exposes bookmarks and the download queue to the screens. DAO and DownloadManager flows become
 * eagerly started StateFlows, and each write runs in viewModelScope.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldeza.app.data.db.BookmarkDao
import com.eldeza.app.data.db.BookmarkEntity
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.download.DownloadStats
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The bookmark list and the categories start as empty lists until the DAO emits. add fills in
 * defaults: a blank title becomes the link, a blank category becomes 默认, and the platform is empty
 * when ShareLinks.parse returns null.
 */
class BookmarkViewModel(private val dao: BookmarkDao) : ViewModel() {
    val bookmarks: StateFlow<List<BookmarkEntity>> = dao.observeAll().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val categories: StateFlow<List<String>> = dao.observeCategories().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun add(link: String, title: String, pwd: String, category: String) {
        val platform = ShareLinks.parse(link)?.platform.orEmpty()
        viewModelScope.launch { dao.insert(BookmarkEntity(link = link, title = title.ifBlank { link }, platform = platform, pwd = pwd, category = category.ifBlank { "默认" })) }
    }

    fun changeCategory(id: Long, category: String) {
        viewModelScope.launch { dao.updateCategory(id, category) }
    }

    fun delete(id: Long) {
        viewModelScope.launch { dao.delete(id) }
    }

    class Factory(dao: BookmarkDao) : VmFactory({ BookmarkViewModel(dao) })
}

/**
 * Forwards queue actions to DownloadManager by task id and passes stats through as it is. open
 * runs at once on the caller's thread; on failure it shows the exception message in the snackbar
 * and returns the failed Result.
 */
class DownloadViewModel(private val manager: DownloadManager) : ViewModel() {
    val tasks: StateFlow<List<DownloadTaskEntity>> = manager.tasks.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val stats: StateFlow<Map<Long, DownloadStats>> = manager.stats

    fun pause(id: Long) {
        viewModelScope.launch { manager.pause(id) }
    }

    fun resume(id: Long) {
        viewModelScope.launch { manager.resume(id) }
    }

    fun delete(id: Long) {
        viewModelScope.launch { manager.delete(id) }
    }

    fun redownload(task: DownloadTaskEntity) {
        viewModelScope.launch { manager.redownload(task) }
    }

    fun open(task: DownloadTaskEntity) = runCatching { manager.open(task) }.onFailure { com.eldeza.app.ui.SnackbarController.show("无法打开：${it.message}") }

    class Factory(manager: DownloadManager) : VmFactory({ DownloadViewModel(manager) })
}
