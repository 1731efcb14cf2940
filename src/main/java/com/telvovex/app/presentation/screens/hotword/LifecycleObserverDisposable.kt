/*
 * Adapts lifecycle observer removal to a DisposableEffect result, so returning it from a
 * DisposableEffect detaches the observer when the effect leaves composition or restarts.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /** Removes the lifecycle observer when the composable disposes. */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
