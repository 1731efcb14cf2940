/*
 * Serves as the disposal result of a DisposableEffect. When the effect leaves composition or
 * restarts, it unregisters the observer from the owner's lifecycle.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * DisposableEffect onDispose 时移除生命周期观察者。
 */
class LifecycleObserverRemover(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
