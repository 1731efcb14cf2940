/*
 * Builds the two-byte query for the Puyuan MCU version and parses its reply. In the reply, the MCU
 * type byte follows the command byte and three version bytes follow that.
 */
package wy.android.vm.vmailib.ota

object PuyuanVersionProtocol {

    const val COMMAND = 0x15
    const val MCU_TYPE_PUYUAN = 0x01

    private const val VERSION_LENGTH = 3

    fun buildQueryCommand(): ByteArray {
        return byteArrayOf(
            COMMAND.toByte(),
            MCU_TYPE_PUYUAN.toByte()
        )
    }

    fun parseResponse(data: ByteArray, commandOffset: Int): Response? {
        val mcuTypeOffset = commandOffset + 1
        val versionOffset = commandOffset + 2
        val endOffset = versionOffset + VERSION_LENGTH

        // The reply needs bytes through commandOffset+4. A short buffer or a negative offset
        // yields null instead of an index exception, and the command byte itself is not checked.
        if (commandOffset < 0 || endOffset > data.size) return null

        val mcuType = data[mcuTypeOffset].toInt().and(0xFF)
        // A reply reporting any other MCU type is rejected.
        if (mcuType != MCU_TYPE_PUYUAN) return null

        val version = data.copyOfRange(versionOffset, endOffset)
            .toString(Charsets.UTF_8)

        return Response(
            mcuType = mcuType,
            version = version
        )
    }

    data class Response(
        val mcuType: Int,
        val version: String
    ) {
        val displayVersion: String
            get() {
                // Inserts a dot after the first character, so "123" becomes "1.23". Strings
                // shorter than two characters are returned unchanged.
                return if (version.length >= 2) {
                    "${version[0]}.${version.substring(1)}"
                } else {
                    version
                }
            }
    }
}
