package com.telvovex.app.presentation.screens.detail

/** Action of a transcription segment item that does nothing. */
internal object NoOpAction : () -> Unit {
    /**
     * Left empty, for places that require an action but should do nothing.
     */
    override fun invoke() {
    }
}
