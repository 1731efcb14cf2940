/*
 * Text-change callback that stores each edit into the draft-name state without trimming or
 * validation.
 */
package com.telvovex.app.presentation.screens.detail

internal class SpeakerNewNameChangeHandler(
    private val editingSpeakerNewName: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        editingSpeakerNewName.value = value
    }
}
