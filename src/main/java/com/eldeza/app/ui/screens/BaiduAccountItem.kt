/*
 * Renders one Baidu drive account row through DriveAccountCard. The quota comes from
 * DriveQuotaViewModel, and the click handlers are chosen by login state. Nothing here sets the
 * shown flags back to false; that is left to whoever holds them.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

/** 百度网盘账号行。 */
@Composable
internal fun LazyItemScope.BaiduAccountItem(
    baidu: DriveAccount,
    driveQuotaViewModel: DriveQuotaViewModel,
    showBaiduCloud: MutableState<Boolean>,
    onBaiduLogin: () -> Unit,
    showBaiduSheet: MutableState<Boolean>,
) {
    // collectAsState subscribes during composition, so each new quota value recomposes this row.
    DriveAccountCard(
        account = baidu,
        quota = driveQuotaViewModel.baiduQuota.collectAsState().value,
        onAvatarClick = if (baidu.isLoggedIn()) {
            { showBaiduCloud.value = true }
        } else {
            // When logged out, the avatar starts login and onRefreshInfo becomes null, so no sheet
            // handler is given.
            onBaiduLogin
        },
        onRefreshInfo = if (baidu.isLoggedIn()) {
            { showBaiduSheet.value = true }
        } else null,
    )
}
