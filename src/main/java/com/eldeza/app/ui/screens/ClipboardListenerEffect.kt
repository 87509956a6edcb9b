package com.eldeza.app.ui.screens

import android.content.ClipboardManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * DisposableEffect result for the clipboard listener: on dispose removes the
 * OnPrimaryClipChangedListener and the lifecycle observer.
 */
class ClipboardListenerEffect(
    private val clipboard: ClipboardManager,
    private val clipListener: ClipboardManager.OnPrimaryClipChangedListener,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Both registrations are removed, so neither the clip listener nor the lifecycle observer
     * stays attached after the effect leaves composition.
     */
    override fun dispose() {
        clipboard.removePrimaryClipChangedListener(clipListener)
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
