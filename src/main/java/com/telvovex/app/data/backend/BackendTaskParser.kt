/*
 * Parses backend JSON into transcription and summary results, and also searches the raw JSON for a
 * title. Both parse functions pass the original string to extractTitle, which parses it again and
 * searches it depth-first. parseSummaryResult turns the summary, key points and action items into
 * Markdown-style text with fixed headings, using fallback lines for empty parts. parseSummary
 * returns only that text.
 */
package com.telvovex.app.data.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object BackendTaskParser {
    /**
     * One Gson instance is shared by both parse functions.
     */
    private val gson = Gson()
    /**
     * At each object level these keys are tried in this order, and the first non-blank primitive
     * value wins.
     */
    private val TITLE_FIELDS = listOf(
        "title",
        "recordingTitle",
        "recording_title",
        "fileTitle",
        "file_title",
        "summaryTitle",
        "summary_title",
    )

    fun parseTranscription(json: String): BackendParsedTranscription {
        // Unlike extractTitle, malformed input here is not caught and throws to the caller.
        val payload = gson.fromJson(json, JsonObject::class.java)
        val fullText = payload.get("fullText")?.asString.orEmpty()
        val rawSegments = payload.getAsJsonArray("segments")
        // A missing segments array gives an empty list, and each item must be an object or
        // asJsonObject throws.
        val segments = rawSegments?.map { it.asJsonObject.toParsedSegment() }.orEmpty()
        return BackendParsedTranscription(
            fullText = fullText,
            segments = segments,
            title = extractTitle(json),
        )
    }

    fun parseSummary(json: String): String = parseSummaryResult(json).content

    fun extractTitle(json: String): String? {
        // Any parse or traversal failure becomes null instead of an exception.
        return runCatching { JsonParser.parseString(json).firstTitleCandidate() }.getOrNull()
    }

    fun parseSummaryResult(json: String): BackendParsedSummary {
        val payload = gson.fromJson(json, JsonObject::class.java)
        val summary = payload.get("summary")?.asString.orEmpty()
        // A missing array becomes an empty list through the private orEmpty helper below.
        val keyPoints = payload.getAsJsonArray("key_points").orEmpty()
        val actionItems = payload.getAsJsonArray("action_items").orEmpty()

        return BackendParsedSummary(
            content = buildString {
                appendLine("# 会议摘要")
                appendLine()
                appendLine(summary.ifBlank { "暂无摘要" })
                appendLine()
                appendLine("## 关键要点")
                appendLine()
                // Each point is written as a "- " bullet, and an empty array gives one fallback
                // bullet.
                if (keyPoints.isEmpty()) appendLine("- 暂无") else keyPoints.forEach { point -> appendLine("- ${point.asString}") }
                appendLine()
                appendLine("## 待办事项")
                appendLine()
                if (actionItems.isEmpty()) appendLine("- 暂无") else actionItems.forEach { item -> appendLine("- ${item.asString}") }
            }.trim(),
            title = extractTitle(json),
        )
    }

    private fun JsonObject.toParsedSegment(): BackendParsedSegment = BackendParsedSegment(
        beginTimeMs = secondsField("begin_time"),
        endTimeMs = secondsField("end_time"),
        speaker = get("speaker")?.asString.orEmpty(),
        text = get("text")?.asString.orEmpty(),
        emotion = get("emotion")?.asString.orEmpty(),
    )

    /**
     * Seconds are scaled to whole milliseconds by truncation, so 1.2345 gives 1234 and a missing
     * field gives 0.
     */
    private fun JsonObject.secondsField(name: String): Long = ((get(name)?.asDouble ?: 0.0) * 1000).toLong()

    // Depth-first search: known title fields of an object first, then its nested values and array items.
    private fun JsonElement.firstTitleCandidate(): String? {
        if (isJsonNull) return null
        // Primitives cannot hold a title key, so only objects and arrays are searched.
        if (!isJsonObject && !isJsonArray) return null

        if (isJsonObject) {
            val obj = asJsonObject
            // Nulls, nested objects or arrays, and values that are blank after trimming are
            // skipped; a numeric primitive comes back as its string form.
            TITLE_FIELDS.firstNotNullOfOrNull { field ->
                obj.get(field)?.takeIf { !it.isJsonNull }?.takeIf { it.isJsonPrimitive }?.asString?.trim()
                    ?.takeIf { it.isNotBlank() }
            }?.let { return it }
            // Nested values are searched only after no direct key matches, so a parent's title
            // wins over a child's.
            obj.entrySet().forEach { (_, nested) ->
                nested.firstTitleCandidate()?.let { return it }
            }
        }

        if (isJsonArray) {
            asJsonArray.forEach { nested ->
                nested.firstTitleCandidate()?.let { return it }
            }
        }

        return null
    }

    /**
     * This turns a missing array into an empty list.
     */
    private fun JsonArray?.orEmpty(): List<JsonElement> = this?.toList().orEmpty()
}
