/*
 * Metadata for one audio file, with a format name derived from a numeric code.
 */
package wy.android.vm.vmailib.bean

class AudioFile {
    var duration: Int = 0
    var fileName: String = ""
    var fileSize: Long = 0L
    var timestamp: Long = 0
    var fileFormat: Int = -1   // BLE 协议格式：0=MP3, 1=WAV, 2=OPUS_V1, 3=OPUS_V2
    /**
     * Codes 2 and 3 both give "opus". Any other code falls back to the lowercased text after the
     * last dot: "a.WAV" gives "wav", and "a" gives null.
     */
    fun getAudioFormat(): String? {
        return when (fileFormat) {
            0 -> "mp3"
            1 -> "wav"
            2, 3 -> "opus"
            else -> fileName.substringAfterLast('.', "").lowercase()
                .takeIf { it.isNotBlank() }
        }
    }

}
