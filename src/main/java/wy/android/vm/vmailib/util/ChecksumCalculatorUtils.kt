/*
 * Computes a table-driven CRC16 starting from 0xFFFF, appends it to outgoing packets after
 * skipping the header byte, and decodes reply payloads. It also has a helper that XORs a string's
 * bytes and returns hex. crc16Fast and getCRC16 run the same loop, so they give the same value for
 * the same bytes.
 */
package wy.android.vm.vmailib.util

import kotlin.experimental.xor

object ChecksumCalculatorUtils {
    // 定义 CRC16 查找表
    private val CRC16FastTbl: IntArray = intArrayOf(
        0x0000, 0xCC01, 0xD801, 0x1400,
        0xF001, 0x3C00, 0x2800, 0xE401,
        0xA001, 0x6C00, 0x7800, 0xB401,
        0x5000, 0x9C01, 0x8801, 0x4400
    )

    /**
     * 极速计算 CRC16（仅返回低16位）
     * @param data 输入数据
     * @param length 数据长度
     * @param initialCrc 初始CRC值，默认 0xFFFF
     * @return 16位的 CRC 校验码
     */
    fun crc16Fast(data: ByteArray, length: Int = data.size, initialCrc: Int = 0xFFFF): Int {
        var crc = initialCrc
        // length must not exceed data.size. Each byte takes two steps, low nibble first and then
        // high, and each step mixes four bits through the 16-entry table.
        for (i in 0 until length) {
            val b = data[i].toInt() and 0xFF
            // 低位处理
            crc = (crc shr 4) xor CRC16FastTbl[(crc and 0x0F) xor (b and 0x0F)]
            // 高位处理
            crc = (crc shr 4) xor CRC16FastTbl[(crc and 0x0F) xor ((b shr 4) and 0x0F)]
        }
        return crc and 0xFFFF
    }

    /**
     * 计算固件数据的CRC（全字节计算，忽略通信包头）
     * @param firmwareData 固件数据
     * @return CRC 校验码（0x0000 - 0xFFFF）
     */
    fun calculateFirmwareCrc(firmwareData: ByteArray): Int {
        return crc16Fast(firmwareData, firmwareData.size, 0xFFFF)
    }

    // 计算CRC16
    fun getCRC16(data: ByteArray): Int {
        var crc = 0xFFFF
        for (byte in data) {
            crc = (crc shr 4) xor CRC16FastTbl[(crc and 0x0F) xor (byte.toInt() and 0x0F)]
            crc = (crc shr 4) xor CRC16FastTbl[(crc and 0x0F) xor ((byte.toInt() shr 4) and 0x0F)]
        }
        return crc and 0xFFFF
    }

    // 计算校验并附加到数据末尾
    fun calculateChecksum(data: ByteArray?): ByteArray? {
        if (data == null || data.isEmpty()) {
            return null
        }

        // 去掉首字节（包头），其余字节参与校验
        val dataWithoutHeader = ByteArray(data.size - 1)
        System.arraycopy(data, 1, dataWithoutHeader, 0, dataWithoutHeader.size)

        val crc16 = getCRC16(dataWithoutHeader).toShort()
        // The low CRC byte goes first, so a 4-byte packet becomes 6 bytes, with the CRC's low byte
        // at index 4 and its high byte at index 5.
        val crcBytes = byteArrayOf((crc16.toInt() and 0xFF).toByte(), ((crc16.toInt() shr 8) and 0xFF).toByte())

        val dataWithChecksum = ByteArray(data.size + 2)
        System.arraycopy(data, 0, dataWithChecksum, 0, data.size)
        System.arraycopy(crcBytes, 0, dataWithChecksum, data.size, crcBytes.size)
        return dataWithChecksum
    }

    // 字符串转 Hex
    private fun stringToHex(input: String): String {
        return input.toByteArray().joinToString("") { "%02X".format(it) }
    }

    // Hex 转 ByteArray
    private fun hexToByteArray(hex: String): ByteArray {
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    // 对 ByteArray 每个字节执行异或操作
    private fun xorByteArray(data: ByteArray, key: Byte): ByteArray {
        return data.map { it xor key }.toByteArray()
    }

    // ByteArray 转 Hex 字符串
    private fun byteArrayToHex(data: ByteArray): String {
        return data.joinToString("") { "%02X".format(it) }
    }

    // 对字符串进行异或操作
    fun xorStringWithKey(input: String, key: Byte): String {
        // Encodes the input as UTF-8, XORs each byte with key, and returns uppercase hex with two
        // characters per byte.
        val hexString = stringToHex(input)
        val byteArray = hexToByteArray(hexString)
        val result = xorByteArray(byteArray, key)
        return byteArrayToHex(result)
    }

    fun hotspotPasswordGetReply(data: ByteArray): String {
        // Frames shorter than 6 bytes return an empty string. The payload runs from index 3 up to
        // the last two bytes, not including them, so an 8-byte frame yields 3 payload bytes, and
        // each payload byte is bitwise inverted before UTF-8 decoding.
        if (data.size < 5) {
            return ""
        }
        val byteNum = data[1]
        val dataLen = data[2]
        if (data.size - 5 <= 0) {
            return ""
        }

        val dataPacket = data.sliceArray(3 until data.size - 2)  // 排除头和校验位
        // 数据处理函数：对内容逐字节取反
        fun processData(data: ByteArray): ByteArray {
            return data.map { it.toInt().inv().toByte() }.toByteArray()
        }

        // 处理数据
        val processedData = processData(dataPacket)
        // 返回处理结果
        return String(processedData)
    }
}
