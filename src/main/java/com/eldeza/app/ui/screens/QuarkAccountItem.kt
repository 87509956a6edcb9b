/*
 * Shows the Quark drive account as a DriveAccountCard row. The quota is read from the view model's
 * quarkQuota. When logged in, tapping the avatar sets showCloud and refreshing sets
 * showQuarkSheet. When logged out, the avatar runs onQuarkLogin and refresh gets null.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

/** 夸克账号行：复用 DriveAccountCard 视觉；已登录时打开云盘与 sheet，未登录时触发登录。 */
@Composable
internal fun LazyItemScope.QuarkAccountItem(
    quark: DriveAccount,
    driveQuotaViewModel: DriveQuotaViewModel,
    showCloud: MutableState<Boolean>,
    onQuarkLogin: () -> Unit,
    showQuarkSheet: MutableState<Boolean>,
) {
    // Both click handlers hang on the same isLoggedIn check, so they are never mixed: both
    // show-flag handlers or login plus null.
    DriveAccountCard(
        account = quark,
        quota = driveQuotaViewModel.quarkQuota.collectAsState().value,
        onAvatarClick = if (quark.isLoggedIn()) {
            { showCloud.value = true }
        } else {
            // Here no sheet handler is passed.
            onQuarkLogin
        },
        onRefreshInfo = if (quark.isLoggedIn()) {
            { showQuarkSheet.value = true }
        } else null,
    )
}
