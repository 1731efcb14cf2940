/*
 * Cleanup result for a disposable effect. On dispose, it removes the given observer from the
 * owner's lifecycle so that lifecycle events stop reaching it.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class HomeScreenObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
