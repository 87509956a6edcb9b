package com.eldeza.app.ui.login

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.eldeza.app.ui.viewmodel.AccountViewModel
import com.eldeza.app.ui.viewmodel.BaiduAccountViewModel
import com.eldeza.app.ui.viewmodel.C139AccountViewModel
import com.eldeza.app.ui.viewmodel.Pan123AccountViewModel
import com.eldeza.app.ui.viewmodel.QuarkAccountViewModel
import com.eldeza.app.ui.viewmodel.UCAccountViewModel
import com.eldeza.app.ui.viewmodel.XunleiAccountViewModel

/**
 * A drive's sign-in: the fields its account holds and a sign-in button; once signed in, the
 * account and sign-out. Fields whose label has "密码" are masked.
 */
@Composable
private fun LoginScaffold(
    title: String, viewModel: AccountViewModel<*>, nickname: String?, labels: List<String>,
    onBack: () -> Unit, onDone: () -> Unit, onSubmit: (List<String>) -> Unit,
) {
    BackHandler(onBack = onBack)
    val fields = remember { labels.map { mutableStateOf("") } }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                Text(title, style = MaterialTheme.typography.titleLarge)
            }
            if (nickname != null) {
                Text("已登录：$nickname")
                Button(onClick = onDone, Modifier.fillMaxWidth()) { Text("完成") }
                OutlinedButton(onClick = { viewModel.logout() }, Modifier.fillMaxWidth()) { Text("退出登录") }
            } else {
                labels.forEachIndexed { i, label ->
                    OutlinedTextField(
                        fields[i].value, { fields[i].value = it }, Modifier.fillMaxWidth().testTag(label), label = { Text(label) },
                        visualTransformation = if ("密码" in label) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
                    )
                }
                viewModel.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(onClick = { onSubmit(fields.map { it.value.trim() }) }, Modifier.fillMaxWidth(), enabled = !viewModel.busy && fields.all { it.value.isNotBlank() }) {
                    Text(if (viewModel.busy) "登录中…" else "登录")
                }
            }
        }
    }
}

@Composable
fun QuarkLoginScreen(viewModel: QuarkAccountViewModel, onBack: () -> Unit, onDone: () -> Unit) =
    LoginScaffold("登录夸克网盘", viewModel, viewModel.quarkAccount.collectAsState().value?.nickname, listOf("Cookie"), onBack, onDone) { viewModel.login(it[0]) }

@Composable
fun UCLoginScreen(viewModel: UCAccountViewModel, onBack: () -> Unit, onDone: () -> Unit) =
    LoginScaffold("登录UC网盘", viewModel, viewModel.ucAccount.collectAsState().value?.nickname, listOf("Cookie"), onBack, onDone) { viewModel.login(it[0]) }

@Composable
fun BaiduLoginScreen(viewModel: BaiduAccountViewModel, onBack: () -> Unit, onDone: () -> Unit) =
    LoginScaffold("登录百度网盘", viewModel, viewModel.baiduAccount.collectAsState().value?.nickname, listOf("Cookie"), onBack, onDone) { viewModel.login(it[0]) }

@Composable
fun C139LoginScreen(viewModel: C139AccountViewModel, onBack: () -> Unit, onDone: () -> Unit) =
    LoginScaffold("登录139云盘", viewModel, viewModel.c139Account.collectAsState().value?.nickname, listOf("Cookie", "Authorization"), onBack, onDone) {
        viewModel.login(it[0], it[1])
    }

@Composable
fun Pan123LoginScreen(viewModel: Pan123AccountViewModel, onBack: () -> Unit, onDone: () -> Unit) =
    LoginScaffold("登录123云盘", viewModel, viewModel.pan123Account.collectAsState().value?.nickname, listOf("账号", "密码"), onBack, onDone) {
        viewModel.login(it[0], it[1])
    }

/** Xunlei's sign-in; when the server asks for a captcha, onVerify opens its verify page. */
@Composable
fun XunleiLoginScreen(viewModel: XunleiAccountViewModel, onBack: () -> Unit, onDone: () -> Unit, onVerify: (String, String) -> Unit) {
    viewModel.verifyUrl?.let { url ->
        LaunchedEffect(url) {
            viewModel.verifyUrl = null
            onVerify(url, viewModel.deviceId)
        }
    }
    LoginScaffold("登录迅雷云盘", viewModel, viewModel.xunleiAccount.collectAsState().value?.nickname, listOf("账号", "密码"), onBack, onDone) {
        viewModel.login(it[0], it[1])
    }
}

/** The captcha page in a WebView; onDone(true, token) once it redirects with captcha_token. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun XunleiVerifyWebViewScreen(verifyUrl: String, deviceId: String, onDone: (Boolean, String) -> Unit, onBack: () -> Unit) {
    BackHandler { onDone(false, "") }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            Text("安全验证", style = MaterialTheme.typography.titleLarge)
        }
        AndroidView(modifier = Modifier.fillMaxSize(), factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                        Uri.parse(url).getQueryParameter("captcha_token")?.let { onDone(it.isNotEmpty(), it) }
                    }
                }
                loadUrl(verifyUrl, mapOf("X-Device-Id" to deviceId))
            }
        })
    }
}
