/*
 * Records each completed file name once, until reset clears the set.
 */
package com.telvovex.app.presentation.screens.home

class BleDownloadCompletionTracker {
    private val completedFileNames = mutableSetOf<String>()

    fun markCompleted(fileName: String): Boolean {
        // Returns true only the first time a name is marked, so repeated completions of one file
        // can be ignored.
        return completedFileNames.add(fileName)
    }

    fun reset() {
        completedFileNames.clear()
    }
}
