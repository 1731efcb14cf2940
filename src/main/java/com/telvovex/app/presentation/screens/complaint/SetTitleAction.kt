/*
 * Text-change callback that stores each new value in the title state unchanged.
 */
package com.telvovex.app.presentation.screens.complaint

import androidx.compose.runtime.MutableState

private class SetTitleAction(private val title: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        title.value = value
    }
}
