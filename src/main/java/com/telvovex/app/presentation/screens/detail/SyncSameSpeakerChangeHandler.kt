/*
 * Callback that writes each toggle change into the shared boolean state it was given.
 */
package com.telvovex.app.presentation.screens.detail

internal class SyncSameSpeakerChangeHandler(
    private val syncSameSpeaker: androidx.compose.runtime.MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        syncSameSpeaker.value = value
    }
}
