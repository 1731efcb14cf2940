/*
 * Keeps one JSON checkpoint per owner and file id in a directory so a multipart upload can be
 * resumed. save writes the JSON to a .tmp sibling, syncs it to disk and renames it over the
 * target. load parses the file back and returns null unless the ids match and every field passes
 * validation. Parse errors and exceptions thrown during validation also yield null. delete removes
 * the file, and all three methods synchronize on the store instance.
 */
package com.telvovex.app.data.network

import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.File
import java.io.IOException
import kotlin.text.Regex

internal class FileUploadCheckpointStore(val directory: File) {
    private val gson = Gson()

    private fun path(owner: Long, fileId: Long): File {
        // Zero or negative ids throw IllegalArgumentException, so owner 7 with file 12 maps to
        // 7-12.json.
        require(owner > 0 && fileId > 0)
        return File(directory, "$owner-${fileId}.json")
    }

    @Synchronized
    fun load(owner: Long, fileId: Long): UploadCheckpoint? {
        val target = path(owner, fileId)
        if (!target.exists()) return null
        return try {
            // 检查点须与所请求的文件一致且字段合法；校验中出现任何异常都视为无效
            gson.fromJson(target.readText(), UploadCheckpoint::class.java)
                ?.takeIf { checkpoint -> runCatching { checkpoint.owner == owner &&
                checkpoint.fileId == fileId && checkpoint.size in 1..RecordingUploadLimits.MAX_BYTES &&
                checkpoint.partSize in 102400L..RecordingUploadLimits.MAX_BYTES &&
                checkpoint.sha256.matches(Regex("[a-f0-9]{64}")) && checkpoint.filePath.isNotBlank() &&
                checkpoint.objectKey.isNotBlank() && checkpoint.bucket.isNotBlank() &&
                checkpoint.endpoint.isNotBlank() && checkpoint.validParts() }.getOrDefault(false) }
        } catch (_: JsonParseException) { null }
    }

    @Synchronized
    fun save(checkpoint: UploadCheckpoint) {
        if (!directory.isDirectory && !directory.mkdirs()) throw IllegalStateException("无法保存上传进度")
        val target = path(checkpoint.owner, checkpoint.fileId)
        val temporary = File(directory, "${target.name}.tmp")
        // Syncing before the rename leaves the target holding either the old checkpoint or the
        // complete new one.
        temporary.outputStream().use { it.write(gson.toJson(checkpoint).toByteArray()); it.fd.sync() }
        if (!temporary.renameTo(target)) throw IOException("无法提交上传进度")
    }

    @Synchronized @Throws(IOException::class)
    fun delete(owner: Long, fileId: Long) { val target = path(owner, fileId); if (target.exists() && !target.delete()) throw IOException("无法清理上传检查点") }
}
