package com.telvovex.app.data.repository

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs summarizeImpl with both per-file locks held; calls for different files get separate locks.
 */
internal suspend fun TranscriptionRepository.summarizeGuarded(fileId: Long) {
    // Lock order: the per-file upload lock first, then the summary lock.
    val uploadLock = uploadLocks.getOrPut(fileId) { Mutex() }
    uploadLock.withLock {
        val mutex = summaryLocks.getOrPut(fileId) { Mutex() }
        mutex.withLock {
            // Bump the epoch while holding the summary lock.
            summaryEpochs.compute(fileId, EpochBumpOnStart)
            // Mark the file as having a summary generation in progress.
            activeSummaryGenerations.add(fileId)
            // The finally block clears the in-progress mark and bumps the epoch even if
            // summarizeImpl throws.
            try {
                summarizeImpl(fileId)
            } finally {
                // Bump again before the summary lock is released.
                summaryEpochs.compute(fileId, EpochBumpOnEnd)
                activeSummaryGenerations.remove(fileId)
            }
        }
    }
}
