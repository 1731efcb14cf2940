/*
 * Supplies a demo recording, or null when none is produced.
 */
package com.telvovex.app.domain.repository

import com.telvovex.app.domain.model.RecordingFile

interface IDemoRecordingDataSource {
    fun createDemoRecording(): RecordingFile?
}
