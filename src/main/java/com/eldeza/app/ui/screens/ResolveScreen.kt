package com.eldeza.app.ui.screens

import android.content.ClipboardManager
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.eldeza.app.data.db.BaiduAccountEntity
import com.eldeza.app.data.db.C139AccountEntity
import com.eldeza.app.data.db.Pan123AccountEntity
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.db.UCAccountEntity
import com.eldeza.app.data.db.XunleiAccountEntity
import com.eldeza.app.ui.resolve.ShareDetailScreen
import com.eldeza.app.ui.viewmodel.ResolveUiState
import com.eldeza.app.ui.viewmodel.ResolveViewModel
import com.eldeza.app.ui.viewmodel.ShareLinks

/**
 * The Resolve tab: the link input, the loading state, or the open share. A share link on the
 * clipboard fills the input, once, when the screen resumes or the clipboard changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResolveScreen(
    scrollBehavior: TopAppBarScrollBehavior,
    viewModel: ResolveViewModel,
    quarkAccountState: QuarkAccountEntity?,
    ucAccountState: UCAccountEntity?,
    xunleiAccountState: XunleiAccountEntity?,
    baiduAccountState: BaiduAccountEntity?,
    c139AccountState: C139AccountEntity?,
    pan123AccountState: Pan123AccountEntity?,
    onGoToAbout: () -> Unit,
    onGoToQuark: () -> Unit,
    onGoToUC: () -> Unit,
    onGoToDownload: () -> Unit,
    onGoToSettings: () -> Unit,
    onGoToXunlei: () -> Unit,
    onGoToBaidu: () -> Unit,
    onGoToC139: () -> Unit,
    onGoToPan123: () -> Unit,
) {
    val linkDelegate = viewModel.link
    val pwdDelegate = viewModel.pwd
    val pwdEditedDelegate = rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        fun readClip() {
            val text = runCatching { clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString() }.getOrNull() ?: return
            val share = ShareLinks.parse(text) ?: return
            if (text == linkDelegate.value || text == viewModel.lastClip) return
            viewModel.lastClip = text
            viewModel.applyUrl(text)
            if (!pwdEditedDelegate.value && share.code.isNotEmpty()) pwdDelegate.value = share.code
        }
        val clipListener = ClipboardManager.OnPrimaryClipChangedListener { readClip() }
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) readClip() }
        clipboard.addPrimaryClipChangedListener(clipListener)
        lifecycleOwner.lifecycle.addObserver(observer)
        ClipboardListenerEffect(clipboard, clipListener, lifecycleOwner, observer)
    }
    val signedIn = listOf("quark" to quarkAccountState, "uc" to ucAccountState, "xunlei" to xunleiAccountState, "baidu" to baiduAccountState,
        "c139" to c139AccountState, "pan123" to pan123AccountState).filter { it.second != null }.map { ShareLinks.names.getValue(it.first) }
    val logins = mapOf("quark" to onGoToQuark, "uc" to onGoToUC, "xunlei" to onGoToXunlei, "baidu" to onGoToBaidu, "c139" to onGoToC139, "pan123" to onGoToPan123)
    AnimatedContent(targetState = viewModel.state, label = "resolve") { s ->
        when (s) {
            is ResolveUiState.Detail -> ShareDetailScreen(s.session, s.files, viewModel, scrollBehavior, { viewModel.backToInput() }, { viewModel.navigateBack() })
            is ResolveUiState.Loading -> LoadingContent()
            else -> ResolveInputContent(
                viewModel, scrollBehavior, s, linkDelegate.value, { linkDelegate.value = it }, pwdDelegate.value,
                { pwdDelegate.value = it; pwdEditedDelegate.value = true },
                { linkDelegate.value = ""; pwdDelegate.value = ""; pwdEditedDelegate.value = false },
                { pwdDelegate.value = "" },
                signedIn = signedIn,
                onLogin = { logins[it]?.invoke() },
            )
        }
    }
}

@Composable
fun LoadingContent() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResolveInputContent(
    viewModel: ResolveViewModel,
    scrollBehavior: TopAppBarScrollBehavior,
    uiState: ResolveUiState,
    link: String,
    onLinkChanged: (String) -> Unit,
    pwd: String,
    onPwdChanged: (String) -> Unit,
    onClearInput: () -> Unit,
    onClearAccessCode: () -> Unit,
    signedIn: List<String> = emptyList(),
    onLogin: (String) -> Unit = {},
) {
    Column(
        Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedTextField(
            link, onLinkChanged, Modifier.fillMaxWidth().testTag("link"), label = { Text("分享链接") }, minLines = 2,
            trailingIcon = { if (link.isNotEmpty()) IconButton(onClick = onClearInput) { Icon(Icons.Filled.Clear, "清空") } },
        )
        OutlinedTextField(
            pwd, onPwdChanged, Modifier.fillMaxWidth().testTag("code"), label = { Text("提取码（选填）") }, singleLine = true,
            trailingIcon = { if (pwd.isNotEmpty()) IconButton(onClick = onClearAccessCode) { Icon(Icons.Filled.Clear, "清空提取码") } },
        )
        Button(onClick = { viewModel.parse(link, pwd) }, enabled = link.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("解析") }
        if (uiState is ResolveUiState.Error) {
            Text(uiState.message, color = MaterialTheme.colorScheme.error)
            uiState.loginPlatform?.let { platform -> TextButton(onClick = { onLogin(platform) }) { Text("去登录") } }
        }
        Text(
            if (signedIn.isEmpty()) "支持夸克、UC、迅雷、百度、139、123 云盘的分享链接" else "已登录：" + signedIn.joinToString("、"),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
