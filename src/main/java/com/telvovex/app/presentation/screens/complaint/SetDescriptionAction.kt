/*
 * Text-change callback that writes each new value into the description state, so the field shows
 * exactly what was typed.
 */
package com.telvovex.app.presentation.screens.complaint

import androidx.compose.runtime.MutableState

private class SetDescriptionAction(private val description: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        description.value = value
    }
}
