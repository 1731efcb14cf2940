/*
 * Writes 16 kHz mono 16-bit PCM into a WAV-format file in the app's pen-ai folder. All file work
 * runs on one HandlerThread in the order it was posted. wavRecorder opens the file and writes a
 * 44-byte header with zero size fields, writePcmData appends chunks and counts their bytes, and
 * close patches the two size fields. Calls must follow that order, and the thread stops after
 * close.
 */
package wy.android.vm.vmailib.model

import android.app.Application
import android.os.Handler
import android.os.HandlerThread
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

class WavRecorderModel {

    /**
     * Assigned on the caller's thread before the open task is posted, then read on the handler
     * thread.
     */
    private lateinit var wavFile: File

    var filePath: String? = null
        private set

    private var fos: FileOutputStream? = null
    private var dos: DataOutputStream? = null
    /**
     * Counts PCM bytes since the last wavRecorder call. It is read and written only on the handler
     * thread, so it needs no lock.
     */
    private var audioDataSize = 0
    private val sampleRate = 16000 // 根据录音时的采样率设置
    private val channels = 1 // 单声道
    private val bitsPerSample = 16 // 每个采样点16位
   // 使用HandlerThread处理写文件
    private val handlerThread = HandlerThread("PCMWriteThread").apply { start() }
    /**
     * This single looper serializes every open, write and close in posting order.
     */
    private val handler = Handler(handlerThread.looper)

    var mRecordId: String? = null
        private set

    /**
     * Must be called before writePcmData. Chunks posted earlier find dos null, so they are not
     * written.
     */
    fun wavRecorder(recordId: String,application: Application) {
        mRecordId = recordId
        // 创建WAV文件
        val folder = getPenAiFolder(application)
        val tempPCMFilePath = File(folder, "${recordId}.mp3")
        wavFile = File(tempPCMFilePath.path)
        filePath = tempPCMFilePath.path
        handler.post() {
            try {
                // Reset here so the count matches only the bytes written after this header.
                audioDataSize = 0
                fos = FileOutputStream(wavFile)
                dos = DataOutputStream(fos).also { writeWavHeader(it) }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun writeWavHeader(dos: DataOutputStream) {
        dos.writeBytes("RIFF")
        dos.writeInt(0) // 占位，后续更新

        dos.writeBytes("WAVE")
        dos.writeBytes("fmt ")
        dos.writeInt(reverseBytes(16)) // Subchunk1Size for PCM
        dos.writeShort(reverseBytes(1.toShort()).toInt()) // AudioFormat PCM = 1
        dos.writeShort(reverseBytes(channels.toShort()).toInt()) // NumChannels
        dos.writeInt(reverseBytes(sampleRate)) // SampleRate
        // With 16000 Hz, 1 channel and 16 bits this is 16000*1*16/8 = 32000 bytes per second, and
        // BlockAlign below is 2.
        dos.writeInt(reverseBytes(sampleRate * channels * bitsPerSample / 8)) // ByteRate
        dos.writeShort(reverseBytes((channels * bitsPerSample / 8).toShort()).toInt()) // BlockAlign
        dos.writeShort(reverseBytes(bitsPerSample.toShort()).toInt()) // BitsPerSample
        dos.writeBytes("data")
        dos.writeInt(0) // 占位，后续更新
    }

    fun writePcmData(pcmData: ByteArray) {
        handler.post() {
            try {
                dos?.write(pcmData)
                audioDataSize += pcmData.size
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun close() {
       handler.post() {
            try {
                dos?.close()
                fos?.close()
                // Runs after both streams are closed, so RandomAccessFile edits the finished file.
                // It is skipped when the open failed and dos stayed null.
                if (dos != null) updateWavHeader()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // quitSafely still runs the close task already queued, then ends the thread. Tasks posted
        // after that are not run.
        handlerThread.quitSafely()
    }

    private fun updateWavHeader() {
        try {
            RandomAccessFile(wavFile, "rw").use { file ->
                file.seek(4)  // Update file size
                // For one second of audio (32000 bytes) this writes 32036, and offset 40 gets
                // 32000.
                file.writeInt(reverseBytes(audioDataSize + 36))  // 36 header bytes follow the RIFF size field

                file.seek(40)  // Update data chunk size
                file.writeInt(reverseBytes(audioDataSize))
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    // 反转字节顺序，以满足WAV文件的小端字节序
    private fun reverseBytes(value: Int): Int {
        return java.lang.Integer.reverseBytes(value)
    }

    private fun reverseBytes(value: Short): Short {
        return java.lang.Short.reverseBytes(value)
    }

    /**
     * Creates filesDir/pen-ai on first use. mkdir makes only that single level.
     */
    fun getPenAiFolder(application: Application): File {
        return File(application.filesDir,"pen-ai").apply {
            if (!exists()) mkdir()
        }
    }
}
