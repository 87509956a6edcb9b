package com.eldeza.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import kotlinx.coroutines.flow.MutableSharedFlow

/** Messages from anywhere in the app, shown by the host that MainScreen places. */
object SnackbarController {
    internal val messages = MutableSharedFlow<String>(extraBufferCapacity = 16)

    fun show(message: String) {
        messages.tryEmit(message)
    }
}

@Composable
fun rememberGlobalSnackbarHostState(): SnackbarHostState {
    val state = remember { SnackbarHostState() }
    LaunchedEffect(state) { SnackbarController.messages.collect { state.showSnackbar(it) } }
    return state
}
