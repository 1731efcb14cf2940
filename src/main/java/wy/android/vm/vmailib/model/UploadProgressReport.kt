/*
 * Passes upload progress to progressCallback: the bytes sent so far, read from the shared counter,
 * and the total size.
 */
package wy.android.vm.vmailib.model

import kotlin.jvm.internal.Ref

suspend fun UploadProgressReport(
    progressCallback: (Long, Long) -> Unit,
    totalBytesSent: Ref.LongRef,
    totalSize: Long
) {
    progressCallback(
        totalBytesSent.element,
        totalSize
    )
}
