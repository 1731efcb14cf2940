/*
 * Converts between bytes and hex text. bytesToHex renders any array through a 16-character lookup
 * table in upper or lower case, while hexToBytes accepts only strings that hold exactly 13 bytes.
 */
package wy.android.vm.vmailib.util

object HexConverter {

    private val HEX_ARRAY_UPPER = "0123456789ABCDEF".toCharArray()
    private val HEX_ARRAY_LOWER = "0123456789abcdef".toCharArray()

    /**
     * 将字节数组转换为十六进制字符串（默认大写）
     *
     * @param bytes 要转换的字节数组
     * @return 十六进制字符串
     */
    fun bytesToHex(bytes: ByteArray?): String {
        return bytesToHex(bytes, true) // 默认大写
    }

    /**
     * 将字节数组转换为十六进制字符串
     *
     * @param bytes 要转换的字节数组
     * @param upperCase 是否输出大写字母（true: 大写, false: 小写）
     * @return 十六进制字符串
     */
    fun bytesToHex(bytes: ByteArray?, upperCase: Boolean): String {
        if (bytes == null) {
            return "" // 对于 null 输入返回空字符串
        }

        val hexArray = if (upperCase) HEX_ARRAY_UPPER else HEX_ARRAY_LOWER
        val hexChars = CharArray(bytes.size * 2)

        for (i in bytes.indices) {
            val b = bytes[i].toInt()
            val byteValue = b and 0xFF
            // The high nibble comes first, so byte 0xAF gives "AF" or "af"; a null array gives an
            // empty string.
            hexChars[i * 2] = hexArray[byteValue ushr 4]
            hexChars[i * 2 + 1] = hexArray[byteValue and 0x0F]
        }
        return String(hexChars)
    }

    fun hexToBytes(hex: String): ByteArray {
        val cleanHex = hex.replace(Regex("[^0-9a-fA-F]"), "").uppercase()
        // Non-hex characters such as spaces or colons are dropped, and an odd digit count gets a
        // leading zero; any count other than 26 digits then throws.
        val paddedHex = if (cleanHex.length % 2 == 0) cleanHex else "0$cleanHex"

        if (paddedHex.length != 26) {
            throw IllegalArgumentException("Invalid hex length for 13 bytes")
        }

        return paddedHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
