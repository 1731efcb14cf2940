/*
 * Passes every argument, in order, to saveBleRecordingToDb and returns its success flag.
 */
package com.telvovex.app.presentation.screens.home

import java.io.File

internal suspend fun HomeViewModel.saveBleRecording(
    fileName: String,
    duration: Int,
    expectedSize: Long,
    ownerUserId: Long,
    stagedFile: File
): Boolean {
    return saveBleRecordingToDb(fileName, duration, expectedSize, ownerUserId, stagedFile)
}
