/*
 * Turns pasted text into a drive share and lets the user browse it. ShareLinks.parse finds the
 * drive, share id and access code in the text. ResolveViewModel.parse then builds a ShareSession,
 * empties the folder stack and calls load. load checks sign-in, opens one folder through that
 * drive's repository and puts Detail or Error into state. openFolder and navigateBack push onto or
 * pop the private folder stack and reload from the current Detail session. downloadSelected walks
 * selected folders recursively and hands each file's direct link to DownloadManager, while
 * addBookmark stores the raw text kept in source.
 */
package com.eldeza.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldeza.app.data.db.BookmarkDao
import com.eldeza.app.data.db.BookmarkEntity
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.network.ApiException
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareSession
import com.eldeza.app.data.repository.BaiduAccountRepository
import com.eldeza.app.data.repository.BaiduResolveRepository
import com.eldeza.app.data.repository.C139AccountRepository
import com.eldeza.app.data.repository.C139ResolveRepository
import com.eldeza.app.data.repository.Pan123AccountRepository
import com.eldeza.app.data.repository.Pan123ResolveRepository
import com.eldeza.app.data.repository.QuarkAccountRepository
import com.eldeza.app.data.repository.QuarkResolveRepository
import com.eldeza.app.data.repository.ResolveRepository
import com.eldeza.app.data.repository.UCAccountRepository
import com.eldeza.app.data.repository.UCResolveRepository
import com.eldeza.app.data.repository.XunleiAccountRepository
import com.eldeza.app.data.repository.XunleiResolveRepository
import kotlinx.coroutines.launch

sealed interface ResolveUiState {
    /** The input, with nothing resolved yet. */
    data object Idle : ResolveUiState

    /** The input with what went wrong; loginPlatform is set when that drive needs sign-in first. */
    data class Error(val message: String, val loginPlatform: String? = null) : ResolveUiState
    /**
     * Shown from the moment load starts until its coroutine replaces it.
     */
    data object Loading : ResolveUiState
    /**
     * The session with its title filled in by the repository, and the files of the folder now
     * open.
     */
    data class Detail(val session: ShareSession, val files: List<ShareFile>) : ResolveUiState
}

/** A share link recognised in pasted text: its drive, share id and access code (maybe empty). */
data class ShareLink(val platform: String, val id: String, val code: String)

object ShareLinks {
    val names = mapOf("quark" to "夸克网盘", "uc" to "UC网盘", "xunlei" to "迅雷云盘", "baidu" to "百度网盘", "c139" to "139云盘", "pan123" to "123云盘")
    private val forms = listOf(
        "quark" to Regex("""pan\.quark\.cn/s/([\w-]+)"""),
        "uc" to Regex("""(?:drive|fast)\.uc\.cn/s/([\w-]+)"""),
        "xunlei" to Regex("""pan\.xunlei\.com/s/([\w-]+)"""),
        "baidu" to Regex("""pan\.baidu\.com/(?:s/|share/init\?surl=)([\w-]+)"""),
        "c139" to Regex("""(?:yun|caiyun)\.139\.com/(?:shareweb/#/w/i/|m/i\?|w/i/)([\w-]+)"""),
        "pan123" to Regex("""(?:123pan\.com|123pan\.cn|123684\.com|123865\.com|123912\.com)/s/([\w-]+)"""),
    )
    private val internal = Regex("""share://(\w+)/([\w-]+)""")
    /**
     * Tried in order: first a pwd= parameter, then a 4 to 8 character code after one of the
     * labels, with an optional ASCII or full-width colon; for example "提取码: ab12" gives "ab12".
     */
    private val codeForms = listOf(Regex("""[?&#]pwd=(\w+)"""), Regex("""(?:提取码|访问码|密码|code)\s*[:：]?\s*([A-Za-z0-9]{4,8})"""))

    fun parse(text: String): ShareLink? {
        // The code is searched in the whole text, apart from where the link sits; the first form
        // that matches wins, and the result is empty when none does.
        val code = codeForms.firstNotNullOfOrNull { it.find(text)?.groupValues?.get(1) }.orEmpty()
        internal.find(text)?.let { m -> if (m.groupValues[1] in names) return ShareLink(m.groupValues[1], m.groupValues[2], code) }
        return forms.firstNotNullOfOrNull { (platform, form) -> form.find(text)?.let { ShareLink(platform, it.groupValues[1], code) } }
    }
}

/**
 * Resolves share links of the six drives: parse moves the state through Loading to Detail, or to
 * an Error the input shows. In Detail folders open and go back, files are selected and the
 * selection is downloaded; the open share can be bookmarked.
 */
class ResolveViewModel(
    private val quarkAccounts: QuarkAccountRepository, private val quark: QuarkResolveRepository,
    private val ucAccounts: UCAccountRepository, private val uc: UCResolveRepository,
    private val xunleiAccounts: XunleiAccountRepository, private val xunlei: XunleiResolveRepository,
    private val baiduAccounts: BaiduAccountRepository, private val baidu: BaiduResolveRepository,
    private val c139Accounts: C139AccountRepository, private val c139: C139ResolveRepository,
    private val pan123Accounts: Pan123AccountRepository, private val pan123: Pan123ResolveRepository,
    private val downloadManager: DownloadManager,
    private val bookmarkDao: BookmarkDao,
) : ViewModel() {
    /**
     * Read by the screen; only this class writes it.
     */
    var state by mutableStateOf<ResolveUiState>(ResolveUiState.Idle)
        private set
    /** The input's link and access code. */
    val link = mutableStateOf("")
    val pwd = mutableStateOf("")
    /** The last clipboard link put into the input, so that coming back to the tab doesn't put it there again. */
    var lastClip = ""
    /**
     * Files picked in the folder now shown. It is cleared on every load, on backToInput and after
     * a download is queued in full; toggle finds entries by ShareFile equality.
     */
    val selected = mutableStateListOf<ShareFile>()
    /** Set when a download was queued, until consumeDownloadStarted(). */
    var downloadStarted by mutableStateOf(false)
        private set
    /**
     * Folders opened from the share's top, with the current one last; an empty stack means the
     * top, opened with dir "".
     */
    private val folders = mutableListOf<ShareFile>()
    /**
     * The text given to parse, stored as the bookmark's link.
     */
    private var source = ""

    /**
     * Any key that is not one of the first five falls to pan123; parse only yields keys of
     * ShareLinks.names.
     */
    private fun repository(platform: String): ResolveRepository = when (platform) {
        "quark" -> quark; "uc" -> uc; "xunlei" -> xunlei; "baidu" -> baidu; "c139" -> c139; else -> pan123
    }

    /** The cookie a drive's share calls carry; null where the drive needs sign-in and has none. */
    private suspend fun signedIn(platform: String): Pair<Boolean, String?> = when (platform) {
        "quark" -> quarkAccounts.getFreshCookie().let { (it != null) to it }
        "uc" -> ucAccounts.getFreshCookie().let { (it != null) to it }
        "xunlei" -> (xunleiAccounts.getAccount() != null) to null
        "pan123" -> (pan123Accounts.getAccount() != null) to null
        "baidu" -> true to baiduAccounts.getAccount()?.cookie
        else -> true to c139Accounts.getAccount()?.cookie
    }

    /**
     * Only fills the input; nothing is parsed until parse is called.
     */
    fun applyUrl(url: String) {
        link.value = url
    }

    /**
     * A code found in the text wins over the code argument, which is used only when the text has
     * none. Text without a link goes to Error and leaves the folder stack and source as they were.
     */
    fun parse(text: String, code: String = "") {
        val share = ShareLinks.parse(text) ?: run {
            state = ResolveUiState.Error("未识别到分享链接")
            return
        }
        val session = ShareSession(share.platform, share.id, share.code.ifEmpty { code }, "")
        // Set before loading, so a bookmark taken from the coming Detail records this text.
        source = text
        folders.clear()
        load(session, "")
    }

    /**
     * Loading is set and the selection cleared at once; the launched coroutine replaces state with
     * its result when it ends.
     */
    private fun load(session: ShareSession, dir: String) {
        state = ResolveUiState.Loading
        selected.clear()
        viewModelScope.launch {
            state = try {
                val (ok, cookie) = signedIn(session.platform)
                // A missing sign-in is raised as the same error the repositories raise, so the
                // catch below treats both alike.
                if (!ok) throw ApiException(401, "login_required")
                val (title, files) = repository(session.platform).open(session.shareId, session.code, dir, cookie)
                ResolveUiState.Detail(session.copy(title = title), files)
            } catch (e: Exception) {
                // For a non-ApiException the safe call gives null, which matches neither string.
                // login_required or token_expired yields a message naming the drive and sets
                // loginPlatform; any other failure goes through errorText with loginPlatform null.
                val login = (e as? ApiException)?.error.let { it == "login_required" || it == "token_expired" }
                ResolveUiState.Error(if (login) "请先登录${ShareLinks.names[session.platform]}" else errorText(e), session.platform.takeIf { login })
            }
        }
    }

    /**
     * Acts only from Detail. The folder is pushed before loading so that navigateBack knows the
     * depth; the reused session already carries the title.
     */
    fun openFolder(folder: ShareFile) {
        val detail = state as? ResolveUiState.Detail ?: return
        folders.add(folder)
        load(detail.session, folder.id)
    }

    /** Up one folder, or back to the input at the share's top. */
    fun navigateBack() {
        // From Loading or Error, and at the share's top, back returns to the input. With stack [A,
        // B], B is popped and A's id loaded; with [A], the pop loads "".
        val detail = state as? ResolveUiState.Detail ?: return backToInput()
        if (folders.isEmpty()) return backToInput()
        folders.removeAt(folders.lastIndex)
        load(detail.session, folders.lastOrNull()?.id ?: "")
    }

    fun backToInput() {
        folders.clear()
        selected.clear()
        state = ResolveUiState.Idle
    }

    /**
     * remove returns false when the file was not selected, and only then is it added.
     */
    fun toggle(file: ShareFile) {
        if (!selected.remove(file)) selected.add(file)
    }

    fun selectAll() {
        val files = (state as? ResolveUiState.Detail)?.files ?: return
        // Equal sizes are taken to mean everything is selected, so the selection is cleared;
        // otherwise it is replaced by all files.
        if (selected.size == files.size) selected.clear() else { selected.clear(); selected.addAll(files) }
    }

    /** Queues the selected files; a folder's files go under the folder's name. */
    fun downloadSelected() {
        // The selection is copied before the coroutine, so changes made while queueing do not
        // affect it.
        val session = (state as? ResolveUiState.Detail)?.session ?: return
        val files = selected.toList()
        viewModelScope.launch {
            try {
                // Only the cookie is used here; the sign-in flag is not checked.
                val cookie = signedIn(session.platform).second
                val repository = repository(session.platform)
                // Recurses into folders by listing them with open and their id, building nested
                // paths. Selecting "docs", which holds "sub/a.bin", queues a.bin under "docs/sub";
                // top-level files get "".
                suspend fun add(file: ShareFile, folder: String) {
                    if (file.isDir) {
                        val inner = if (folder.isEmpty()) file.name else "$folder/${file.name}"
                        repository.open(session.shareId, session.code, file.id, cookie).second.forEach { add(it, inner) }
                    } else {
                        val direct = repository.link(session.shareId, session.code, file, cookie)
                        downloadManager.enqueue(direct.url, file.name, file.size, direct.headers, session.platform, folder)
                    }
                }
                // A failure partway leaves the files queued so far in the queue, and the selection
                // and flag stay unchanged.
                files.forEach { add(it, "") }
                selected.clear()
                downloadStarted = true
            } catch (e: Exception) {
                // Errors go to a snackbar instead of state, so the Detail view stays open.
                com.eldeza.app.ui.SnackbarController.show(errorText(e))
            }
        }
    }

    fun consumeDownloadStarted() {
        downloadStarted = false
    }

    /** Saves the open share as a bookmark. */
    fun addBookmark(category: String = "默认") {
        // Stores the source text, the session's title and the code that opened the share.
        val session = (state as? ResolveUiState.Detail)?.session ?: return
        viewModelScope.launch {
            bookmarkDao.insert(BookmarkEntity(link = source, title = session.title, platform = session.platform, pwd = session.code, category = category))
            com.eldeza.app.ui.SnackbarController.show("已加入收藏")
        }
    }

    /**
     * Builds the view model for VmFactory from the same fourteen dependencies, in constructor
     * order.
     */
    class Factory(
        quarkAccounts: QuarkAccountRepository, quark: QuarkResolveRepository, ucAccounts: UCAccountRepository, uc: UCResolveRepository,
        xunleiAccounts: XunleiAccountRepository, xunlei: XunleiResolveRepository, baiduAccounts: BaiduAccountRepository, baidu: BaiduResolveRepository,
        c139Accounts: C139AccountRepository, c139: C139ResolveRepository, pan123Accounts: Pan123AccountRepository, pan123: Pan123ResolveRepository,
        downloadManager: DownloadManager, bookmarkDao: BookmarkDao,
    ) : VmFactory({
        ResolveViewModel(quarkAccounts, quark, ucAccounts, uc, xunleiAccounts, xunlei, baiduAccounts, baidu, c139Accounts, c139, pan123Accounts, pan123, downloadManager, bookmarkDao)
    })
}
