/*
 * Binds one recording to the click callback, so invoking it passes that recording's id.
 */
package com.telvovex.app.presentation.screens.home

import com.telvovex.app.domain.model.RecordingFile

internal class OpenRecordingAction(
    private val onRecordingClick: (Long) -> Unit,
    private val file: RecordingFile
) : () -> Unit {
    override fun invoke() {
        onRecordingClick(file.id)
    }
}
