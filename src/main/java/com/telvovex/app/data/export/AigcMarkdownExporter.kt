/*
 * Renders a transcript or summary as a Markdown document followed by a metadata block, and builds
 * matching file names. export trims the body and derives an id with produceId from content type,
 * source id and body. It then writes that id as both the produce id and the propagate id, so the
 * same inputs always give the same id.
 */
package com.telvovex.app.data.export

import java.security.MessageDigest

object AigcMarkdownExporter {
    private const val CONTENT_PRODUCER: String = "Example Devices Ltd."
    private const val VISIBLE_LABEL: String = ""

    fun export(
        contentType: AigcContentType,
        sourceId: String,
        title: String,
        body: String
    ): String {
        // Trailing whitespace is dropped before hashing, so bodies that differ only there get the
        // same id.
        val normalizedBody = body.trimEnd()
        val produceId = produceId(contentType, sourceId, normalizedBody)
        // A multi-line title is collapsed to one line so the heading stays a single Markdown line.
        // A blank title falls back to the suffix, for example "transcript".
        val safeTitle = title.lineSequence()
            .joinToString(" ") { it.trim() }
            .trim()
            .ifBlank { contentType.fileSuffix }

        // Markdown body followed by a metadata block carrying the producer and propagator ids
        return buildString {
            appendLine("# $safeTitle")
            appendLine()
            appendLine(VISIBLE_LABEL)
            appendLine()
            appendLine(normalizedBody)
            appendLine()
            appendLine("---")
            appendLine(VISIBLE_LABEL)
            appendLine("  Label: '1'")
            // Single quotes are doubled, as a YAML single-quoted scalar requires.
            appendLine("  ContentProducer: '${yamlValue(CONTENT_PRODUCER)}'")
            appendLine("  ProduceID: '$produceId'")
            appendLine("  ReservedCode1: ''")
            appendLine("  ContentPropagator: '${yamlValue(CONTENT_PRODUCER)}'")
            appendLine("  PropagateID: '$produceId'")
            appendLine("  ReservedCode2: ''")
            appendLine("---")
        }
    }

    fun produceId(
        contentType: AigcContentType,
        sourceId: String,
        body: String
    ): String {
        // The fields are joined with newlines before hashing, and the 32-byte digest becomes 64
        // uppercase hex characters.
        val seed = listOf(contentType.identifier, sourceId, body).joinToString("\n")
        val digest = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { byte ->
            byte.toInt().and(0xff).toString(16).padStart(2, '0').uppercase()
        }
    }

    fun fileName(originalName: String, contentType: AigcContentType): String {
        val safeName = originalName.trim()
            // Characters no file system accepts become '_', whitespace runs '-', and the audio
            // extension is dropped: "会议 01.wav" gives "会议-01".
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
            .replace(Regex("\\s+"), "-")
            .replace(Regex("\\.[A-Za-z0-9]+$"), "")
            .ifBlank { "recording" }
        // For "会议-01" and SUMMARY this gives "会议-01_summary.md".
        return "${safeName}_${contentType.fileSuffix}" + ".md"
    }

    private fun yamlValue(value: String): String {
        return value.replace("'", "''")
    }
}
