package com.eldeza.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import kotlinx.coroutines.channels.Channel

/** Messages from anywhere in the app, shown by the host that MainScreen places; they wait while no host shows. */
object SnackbarController {
    internal val messages = Channel<String>(Channel.BUFFERED)

    fun show(message: String) {
        messages.trySend(message)
    }
}

@Composable
fun rememberGlobalSnackbarHostState(): SnackbarHostState {
    val state = remember { SnackbarHostState() }
    LaunchedEffect(state) { for (message in SnackbarController.messages) state.showSnackbar(message) }
    return state
}
