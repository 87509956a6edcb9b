/*
 * Draws the UC drive account row by handing the account and its ucQuota value to DriveAccountCard.
 * Logged-in clicks flip showUCCloud or showUCSheet to true. A logged-out account routes the avatar
 * to onUCLogin and passes no refresh handler.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

/** UC 账号行。 */
@Composable
internal fun LazyItemScope.UcAccountItem(
    uc: DriveAccount,
    driveQuotaViewModel: DriveQuotaViewModel,
    showUCCloud: MutableState<Boolean>,
    onUCLogin: () -> Unit,
    showUCSheet: MutableState<Boolean>,
) {
    // The quota shown is the flow's current value at this recomposition, and updates trigger
    // another one.
    DriveAccountCard(
        account = uc,
        quota = driveQuotaViewModel.ucQuota.collectAsState().value,
        onAvatarClick = if (uc.isLoggedIn()) {
            { showUCCloud.value = true }
        } else {
            // This is the logged-out branch; a logged-in avatar only sets showUCCloud.
            onUCLogin
        },
        onRefreshInfo = if (uc.isLoggedIn()) {
            { showUCSheet.value = true }
        } else null,
    )
}
