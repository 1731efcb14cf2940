/*
 * Lists the two exported content kinds, each with an identifier that seeds produce ids and a
 * file-name suffix.
 */
package com.telvovex.app.data.export

enum class AigcContentType(
    val identifier: String,
    val fileSuffix: String
) {
    TRANSCRIPTION(
        identifier = "TRANSCRIPTION",
        fileSuffix = "transcript"
    ),
    SUMMARY(
        identifier = "SUMMARY",
        fileSuffix = "summary"
    )
}
