/*
 * Forwards download progress to onProgress: the bytes read so far, the remote size and the latest
 * chunk.
 */
package wy.android.vm.vmailib.model

import kotlin.jvm.internal.Ref

suspend fun DownloadProgressReport(
    onProgress: (Long, Long, ByteArray) -> Unit,
    totalBytesRead: Ref.LongRef,
    remoteSize: Long,
    buffer: ByteArray,
    bytesRead: Ref.IntRef
) {
    // copyOf trims the chunk to bytesRead. For example, a 4096-byte buffer holding 1000 new bytes
    // yields a separate 1000-byte array, which later reads into buffer cannot alter.
    onProgress(
        totalBytesRead.element,
        remoteSize,
        buffer.copyOf(bytesRead.element)
    )
}
