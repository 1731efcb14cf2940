/*
 * Checks that AigcMarkdownExporter makes file names that are safe to save and Markdown bodies
 * whose heading and ProduceID follow from the title and the trimmed content.
 */
package com.telvovex.app.data.export

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AigcMarkdownExporterTest {
    @Test
    fun exportsMarkdownUnderASafeFileNameWithExtension() {
        // The name is trimmed and loses its extension. The space becomes '-', and ':' and '/'
        // become '_'. TRANSCRIPTION then adds the "_transcript.md" suffix.
        assertEquals(
            "会议-01_a_b_transcript.md",
            AigcMarkdownExporter.fileName(" 会议 01:a/b.wav ", AigcContentType.TRANSCRIPTION)
        )
        // A name that is only an extension leaves no base, so the exporter is expected to fall
        // back to "recording".
        assertEquals("recording_summary.md", AigcMarkdownExporter.fileName(".wav", AigcContentType.SUMMARY))

        val markdown = AigcMarkdownExporter.export(AigcContentType.SUMMARY, "42", "周会\n纪要", "要点 \n")
        // The id is computed from "要点", the content with its trailing space and newline trimmed.
        // The exported ProduceID must therefore come from the trimmed body.
        val id = AigcMarkdownExporter.produceId(AigcContentType.SUMMARY, "42", "要点")
        // The newline inside the title is expected to become a single space in the heading.
        assertTrue(markdown.startsWith("# 周会 纪要\n"))
        assertTrue(markdown.contains("\n要点\n"))
        assertTrue(markdown.contains("  ProduceID: '$id'\n"))
    }
}
