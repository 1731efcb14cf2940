/*
 * Provides one demo recording: it copies a bundled WAV from the APK assets into the app-specific
 * external Music directory, then returns a RecordingFile that already carries completed
 * transcription and summary text. createDemoRecording is the entry point. Later calls reuse the
 * copied file instead of copying again. If the copy fails, the partial file is deleted so a later
 * call does not mistake it for a finished copy. Singleton scope with the application context means
 * one instance serves the whole app.
 */
package com.telvovex.app.data.local.demo

import android.content.Context
import android.os.Environment
import android.util.Log
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.model.SummaryStatus
import com.telvovex.app.domain.model.TranscriptionStatus
import com.telvovex.app.domain.model.UploadStatus
import com.telvovex.app.domain.repository.IDemoRecordingDataSource
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DemoRecordingDataSource @Inject constructor(
    @ApplicationContext private val context: Context
) : IDemoRecordingDataSource {

    companion object {
        private const val TAG = "DemoRecordingDataSource"
        const val DEMO_FILE_NAME = "demo_recording.wav"
        private const val DEMO_TITLE = "RecapMind 产品介绍"
        /**
         * Fixed value, not measured from the audio; 123 seconds is 2 min 3 s.
         */
        private const val DEMO_DURATION_SECONDS = 123
        /**
         * Added to the current time in createDemoRecording: 7 × 24 × 60 × 60 × 1000 = 604,800,000
         * ms; the Long literal keeps that product in Long arithmetic.
         */
        private const val NEW_EXPIRES_DAYS = 7L

        private const val TRANSCRIPTION_CONTENT = "还在为整理会议录音耗费数小时而困扰？" +
            "RecapMind智能录音卡，用硬件加AI的一体化方案，" +
            "将冗长音频快速转化为结构化知识资产，大幅提升您的信息处理效率。\n\n" +
            "轻薄便携的卡片设计，一键即可启动高清录音。" +
            "无论是会议研讨、人物访谈，还是商务通话，重要声音随时收录。" +
            "它还内置充电宝功能，支持有线与无线两种充电方式，轻轻一贴即可磁吸在手机背面，" +
            "充电与录音两不误，既是录音卡，也是您手机的随身能量站。" +
            "录音完成后自动同步至手机应用，配合AI人声增强技术，" +
            "实时过滤背景噪音，让人声更加清晰可辨。\n\n" +
            "强大的AI引擎带来极致的转写与理解体验。" +
            "系统支持上百种语言的高精度识别，并能自动区分不同发言人，" +
            "谁提出了方案，谁补充了细节，角色关系一目了然。" +
            "结合专属热词库优化，复杂领域的专业术语也能精准捕捉。" +
            "AI还会进一步提炼核心观点，一键生成会议纪要、精炼摘要以及结构化思维导图，" +
            "多维度成果支持随时导出与团队协作。\n\n" +
            "更重要的是，RecapMind全面支持与主流AI智能体及自动化工作流无缝对接。" +
            "通过开放标准的数据接口与协议，RecapMind能够作为AI Agent的外部声音感官，" +
            "让您的录音与纪要数据直接流转给各类智能助手，实现自动派发任务、知识库沉淀以及深度分析。\n\n" +
            "从原始声音到结构化知识，再到AI智能体深度协同，" +
            "RecapMind用AI重新定义效率，让每一段声音都释放最大价值。"

        private const val SUMMARY_CONTENT = "RecapMind智能录音卡通过硬件加AI一体化方案，将会议、访谈、通话等音频快速转写为结构化知识资产，" +
            "支持多语言识别、发言人区分、热词优化、会议纪要、摘要与思维导图生成，并可对接主流AI智能体与自动化工作流。"
    }

    override fun createDemoRecording(): RecordingFile {
        // getExternalFilesDir returns null when external storage is unavailable, so the call fails
        // here rather than writing elsewhere.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
            ?: throw IllegalStateException("无法获取音乐目录")
        val file = File(dir, DEMO_FILE_NAME)

        Log.d(TAG, "演示文件目标路径: ${file.absolutePath}, 已存在=${file.exists()}")

        // The copy runs only when no file exists; an existing file is reused as-is without
        // checking its size or content.
        if (!file.exists()) {
            Log.d(TAG, "从 assets 复制演示音频...")
            try {
                copyAssetToFile(DEMO_FILE_NAME, file)
            } catch (e: Exception) {
                // Removes a partly written file so the next call's exists() check triggers a fresh
                // copy; the original exception still reaches the caller.
                file.delete()
                throw e
            }
            Log.d(TAG, "复制完成，大小=${file.length()} bytes")
        }

        val now = System.currentTimeMillis()

        // fileSize is read after any copy, so it reflects the file on disk; the bare null
        // arguments fill the unnamed positional parameters.
        return RecordingFile(
            0L,
            DEMO_FILE_NAME,
            title = DEMO_TITLE,
            audioFormat = "wav",
            filePath = file.absolutePath,
            fileSize = file.length(),
            duration = DEMO_DURATION_SECONDS,
            downloadedAt = now,
            newExpiresAt = now + NEW_EXPIRES_DAYS * 24 * 60 * 60 * 1000,
            transcriptionStatus = TranscriptionStatus.COMPLETED,
            transcriptionContent = TRANSCRIPTION_CONTENT,
            null,
            summaryStatus = SummaryStatus.COMPLETED,
            summaryContent = SUMMARY_CONTENT,
            createdAt = now,
            updatedAt = now,
            isNew = true,
            null,
            null,
            uploadStatus = UploadStatus.LOCAL,
            null,
            null,
        )
    }

    private fun copyAssetToFile(assetName: String, destination: File) {
        // Creates missing parent directories; FileOutputStream truncates any existing destination,
        // and use closes both streams even when copying throws.
        destination.parentFile?.mkdirs()
        context.assets.open(assetName).use { input ->
            FileOutputStream(destination).use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Same copy as copyAssetToFile, but the source is a raw resource looked up by its id.
     */
    private fun copyRawResourceToFile(resId: Int, destination: File) {
        destination.parentFile?.mkdirs()
        context.resources.openRawResource(resId).use { input ->
            FileOutputStream(destination).use { output ->
                input.copyTo(output)
            }
        }
    }
}
