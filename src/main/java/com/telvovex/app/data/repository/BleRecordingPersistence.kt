/*
 * Commits downloaded recording audio to its final file and to the recording repository. persist
 * reads the staged path from recording.filePath and trims that file to expectedSize. It moves the
 * file to destination when the two differ, then records it. One mutex serialises every persist
 * call. Each failed check throws IllegalStateException.
 */
package com.telvovex.app.data.repository

import com.telvovex.app.data.backend.Sha256Utils
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.repository.IRecordingRepository
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object BleRecordingPersistence {

    fun createStagingFile(directory: File, fileName: String): File {
        // The name must be a single path component, so "a/b.wav", "", "." and ".." fail with
        // IllegalArgumentException.
        require(fileName.isNotBlank() && File(fileName).name == fileName && fileName != "." && fileName != "..")
        check(directory.isDirectory || directory.mkdirs()) { "Recording directory unavailable" }
        return File.createTempFile(".recorder-", ".part", directory)
    }

    private val commitLock = Mutex()

    suspend fun persist(
        repository: IRecordingRepository,
        recording: RecordingFile,
        expectedSize: Long,
        destination: File = File(requireNotNull(recording.filePath))
    ): Long {
        commitLock.withLock {
            val staged = File(requireNotNull(recording.filePath))
            check(staged.isFile && expectedSize > 0L) { "Downloaded audio is missing" }
            val actualSize = staged.length()
            // Up to 512 extra bytes are cut off. With expectedSize 1000, a 1300-byte file is
            // trimmed to 1000, while 999 or 1513 bytes fail.
            check(actualSize >= expectedSize && actualSize - expectedSize <= 512L) { "Downloaded audio size mismatch" }
            // Trim the staged audio to the expected size and flush it to disk.
            RandomAccessFile(staged, "rw").use { file ->
                file.setLength(expectedSize)
                // The trimmed length is forced to the device before the file is moved or recorded.
                file.fd.sync()
            }

            if (staged.canonicalFile != destination.canonicalFile) {
                val ownerRecord = repository.findRecordingByFileName(recording.fileName)
                // An existing row for this name is accepted only if it already points at
                // destination with the same owner and size.
                check(ownerRecord == null || (
                    ownerRecord.id > 0L &&
                    ownerRecord.ownerUserId == recording.ownerUserId &&
                    ownerRecord.filePath == destination.absolutePath &&
                    ownerRecord.fileSize == expectedSize
                )) { "Conflicting recording metadata; device original retained" }
                // An existing destination must hold identical audio. If a row for it exists, that
                // row's id is returned without inserting.
                if (destination.exists()) {
                    check(destination.isFile && destination.length() == expectedSize &&
                        Sha256Utils.fileSha256(destination) == Sha256Utils.fileSha256(staged)) {
                        "Different recording with the same name; original retained"
                    }
                    ownerRecord?.let { return it.id }
                } else {
                    // Files.move here never overwrites, because the staged file is moved only when
                    // no row and no destination file exist.
                    check(ownerRecord == null) {
                        "Existing recording audio missing; refusing unverified replacement"
                    }
                    Files.move(staged.toPath(), destination.toPath())
                }
            }

            val inserted = repository.insertRecording(
                recording.copy(filePath = destination.absolutePath, fileSize = expectedSize)
            )
            // If the insert does not return a positive id, the row is read back by file name and
            // must match this owner, path and size.
            if (inserted > 0L) return inserted

            val existing = repository.findRecordingByFileName(recording.fileName)
            check(
                existing != null &&
                    existing.id > 0L &&
                    existing.filePath == destination.absolutePath &&
                    existing.fileSize == expectedSize &&
                    existing.ownerUserId == recording.ownerUserId
            ) {
                "Downloaded audio was not persisted for its owner"
            }
            return existing.id
        }
    }
}
