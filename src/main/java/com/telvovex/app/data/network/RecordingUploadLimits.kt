package com.telvovex.app.data.network

/**
 * Size limits: uploads of at most 500 MiB, with an 8 MiB part size.
 */
object RecordingUploadLimits {
    const val MAX_BYTES = 500L * 1024L * 1024L
    const val PART_BYTES = 8L * 1024L * 1024L
}
