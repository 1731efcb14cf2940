/*
 * Decodes a buffer of back-to-back Opus packets into 16-bit little-endian PCM through the
 * OpusUtils singleton. decoderData creates a 16 kHz mono decoder, runs decodeOpusData with it and
 * then destroys it, so no decoder state carries over between calls. decodeOpusData walks the
 * buffer by trying a 40-byte packet and then an 80-byte packet at each offset, keeping whichever
 * decodes. It delivers the collected bytes to the callback and also returns them.
 */
package wy.android.vm.vmailib.model

import android.util.Log
import vip.inode.demo.opusaudiodemo.utils.OpusUtils

/**
 * Opus 解码类
 * */
class OpusDecoderModel {
    companion object {
        private val TAG: String get() = "OpusDecoderModel"
        const val DEFAULT_OPUS_CHANNEL: Int = 1
        const val DEFAULT_AUDIO_SAMPLE_RATE: Int = 16000
         const val BUFFER_LENGTH: Int = 80
        private val WB_FRAME_SIZE1: Int = 160
        private val WB_FRAME_SIZE2: Int = 320
        private var decodeOpusFilePath: String? = null

        private var isCancel = false
    }

    val tntOpusUtils: OpusUtils by lazy {
        OpusUtils.instant
    }

    fun test() {
        OpusUtils.instant
    }

    /**
     * The decoder handle is valid only inside this call and is destroyed once decodeOpusData
     * returns.
     */
    fun decoderData(byteArray: ByteArray, decoderCallback: (ByteArray) -> Unit) {
        val opusDecoder = tntOpusUtils.createDecoder(DEFAULT_AUDIO_SAMPLE_RATE, 1)
        decodeOpusData(
            byteArray, tntOpusUtils, opusDecoder
        ) { decoderCallback(it) }
        tntOpusUtils.destroyDecoder(opusDecoder)
    }

    /**
     * Returns null for null or empty input without invoking the callback. Otherwise the callback
     * always receives the bytes decoded so far.
     */
    fun decodeOpusData(
        opusData: ByteArray?,
        tntOpusUtils: OpusUtils,
        decoderHandler: Long,
        callback: (ByteArray) -> Unit
    ): ByteArray? {
        if (opusData == null || opusData.isEmpty()) {
            Log.e("OpusDecoder", "无效的 Opus 数据")
            return null
        }
        Log.e("OpusDecoder", "解码钱数据大小: ${opusData.size}")
        val totalLength = opusData.size
        // 依次尝试的帧长度及对应的输出样本数
        val frameLengths = intArrayOf(40, 80)
        val outputLengths = intArrayOf(WB_FRAME_SIZE1, WB_FRAME_SIZE2)
        val decodedBytes = ArrayList<Byte>()
        var offset = 0
        var frameCount = 0
        while (offset < totalLength) {
            val frameBytes = ArrayList<Byte>()
            var decoded = false
            for (index in 0 until 2) {
                val frameLength = frameLengths[index]
                val outputLength = outputLengths[index]
                Log.d(
                    "OpusDecoder",
                    "totalSize=$frameCount 当前帧偏移: $offset, 帧长度: $frameLength, 输出长度：$outputLength"
                )
                val end = offset + frameLength
                // A size that would run past the end is skipped. For example, 30 leftover bytes
                // fit neither size, so the tail is dropped and the loop ends.
                if (end > totalLength) continue
                val pcm = ShortArray(outputLength)
                val decodedSamples = decode(
                    opusData.copyOfRange(offset, end), frameLength, outputLength, pcm, tntOpusUtils, decoderHandler
                )
                if (decodedSamples <= 0) continue
                // PCM 样本按小端序写入
                for (i in 0 until decodedSamples) {
                    val sample = pcm[i]
                    // Low byte first: the sample 0x1234 is written as 0x34 followed by 0x12.
                    frameBytes.add((sample.toInt() and 0xff).toByte())
                    frameBytes.add((sample.toInt() shr 8 and 0xff).toByte())
                }
                Log.d("OpusDecoder", "成功->offset=$end")
                decodedBytes.addAll(frameBytes)
                offset = end
                decoded = true
                break
            }
            if (!decoded) {
                Log.e("OpusDecoder", "解码失败，剩余未处理数据大小: ${totalLength - offset}")
                // Stops at the first undecodable frame, but the frames decoded before it are still
                // delivered.
                break
            }
            frameCount++
        }
        Log.e("OpusDecoder", "解码后数据大小: ${decodedBytes.size}")
        callback(decodedBytes.toByteArray())
        return decodedBytes.toByteArray()
    }

    /**
     * Returns the sample count from OpusUtils.decode. A non-positive value is a decoder error
     * code, which is logged and makes the caller try the next packet size.
     */
    private fun decode(
        input: ByteArray,
        length: Int,
        frameSize: Int,
        output: ShortArray,
        tntOpusUtils: OpusUtils,
        decoderHandler: Long
    ): Int {
        val decoded = tntOpusUtils.decode(decoderHandler, input, output)
        if (decoded > 0) {
            val result = ShortArray(decoded)
            System.arraycopy(output, 0, result, 0, decoded)
            return decoded
        }
        Log.e(TAG, "opusDecode error : $decoded")
        return decoded
    }
}
