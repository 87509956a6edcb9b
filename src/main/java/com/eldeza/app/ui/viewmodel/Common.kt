package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.eldeza.app.data.network.ApiException

/** Builds one view model from what its Factory was given. */
open class VmFactory(private val build: () -> ViewModel) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = build() as T
}

/** What a failed call tells the user. */
fun errorText(e: Throwable): String = when ((e as? ApiException)?.error) {
    "login_required" -> "请先登录该网盘"
    "token_expired" -> "登录已过期，请重新登录"
    "code_required" -> "该分享需要提取码"
    "code_wrong" -> "提取码错误"
    "share_not_found" -> "分享不存在或已失效"
    "bad_credentials" -> "账号或密码错误"
    "bad_authorization" -> "Authorization 无效"
    null -> "网络错误：${e.message}"
    else -> "请求失败：${e.message}"
}
