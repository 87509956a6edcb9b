/*
 * Produces the Xunlei drive account row by wrapping DriveAccountCard with xunleiQuota from
 * DriveQuotaViewModel. The two MutableState flags belong to the caller and are only ever set to
 * true here. Which handlers apply depends on isLoggedIn at composition time.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

/** 迅雷账号行。 */
@Composable
internal fun LazyItemScope.XunleiAccountItem(
    xunlei: DriveAccount,
    driveQuotaViewModel: DriveQuotaViewModel,
    showXunleiCloud: MutableState<Boolean>,
    onXunleiLogin: () -> Unit,
    showXunleiSheet: MutableState<Boolean>,
) {
    // A change in login state or in the quota value recomposes this row and re-picks the handlers.
    DriveAccountCard(
        account = xunlei,
        quota = driveQuotaViewModel.xunleiQuota.collectAsState().value,
        onAvatarClick = if (xunlei.isLoggedIn()) {
            { showXunleiCloud.value = true }
        } else {
            // When signed out, the sheet handler is null and the avatar triggers login.
            onXunleiLogin
        },
        onRefreshInfo = if (xunlei.isLoggedIn()) {
            { showXunleiSheet.value = true }
        } else null,
    )
}
