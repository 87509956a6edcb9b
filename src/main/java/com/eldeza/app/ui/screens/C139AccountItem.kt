/*
 * Builds the 139 drive account row on top of DriveAccountCard, pairing the account with the c139
 * quota stream. While signed in, its two clicks raise caller-owned flags for the cloud view and
 * the sheet. While signed out, only the login callback is wired.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

/** 139 网盘账号行。 */
@Composable
internal fun LazyItemScope.C139AccountItem(
    c139: DriveAccount,
    driveQuotaViewModel: DriveQuotaViewModel,
    showC139Cloud: MutableState<Boolean>,
    onC139Login: () -> Unit,
    showC139Sheet: MutableState<Boolean>,
) {
    // isLoggedIn is read again on every recomposition, so the handlers swap as soon as the account
    // changes state.
    DriveAccountCard(
        account = c139,
        quota = driveQuotaViewModel.c139Quota.collectAsState().value,
        onAvatarClick = if (c139.isLoggedIn()) {
            { showC139Cloud.value = true }
        } else {
            // The caller's login lambda is passed on as is, not wrapped.
            onC139Login
        },
        onRefreshInfo = if (c139.isLoggedIn()) {
            { showC139Sheet.value = true }
        } else null,
    )
}
