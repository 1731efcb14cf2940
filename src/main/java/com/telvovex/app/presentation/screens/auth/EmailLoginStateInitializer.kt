/*
 * Returns a new MutableState holding false on every call. The object caches nothing, so callers
 * get separate states.
 */
package com.telvovex.app.presentation.screens.auth

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object EmailLoginStateInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
