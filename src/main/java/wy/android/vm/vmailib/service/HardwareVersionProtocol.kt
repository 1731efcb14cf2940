/*
 * Builds the single-byte 0x17 version query and parses its reply, which holds a command byte, a
 * result byte and three version bytes read from a caller-given offset. The parsed Response reports
 * success when the result byte equals 1, and it also gives a display form of the version.
 */
package wy.android.vm.vmailib.service

/**
 * 获取硬件版本号协议
 * 支持数字和字母
 */
object HardwareVersionProtocol {
    // 命令字
    const val COMMAND = 0x17
    const val RESPONSE_COMMAND = 0x17
    
    // 返回结果
    const val RESULT_SUCCESS = 1

    // 版本号字节数
    private const val VERSION_LENGTH = 3
    
    data class Response(
        val result: Int,
        val version: String
    ) {
        val success: Boolean get() = result == RESULT_SUCCESS
        /**
         * Puts a dot after the first character, so version "100" shows as "V1.00"; a version of
         * one character or none just gets a "V" prefix.
         */
        val displayVersion: String get() {
            // 格式化版本号显示：100 -> V1.00
            return if (version.length >= 2) {
                "V${version[0]}.${version.substring(1)}"
            } else {
                "V${version}"
            }
        }
    }
    
    /**
     * 构建获取硬件版本号命令
     * 格式：0x17
     * 
     * @return 命令字节数组
     */
    fun buildQueryCommand(): ByteArray {
        return byteArrayOf(COMMAND.toByte())
    }
    
    /**
     * 解析返回的硬件版本号信息
     * 
     * @param data 返回的数据包
     * @param commandOffset 命令字在数据包中的偏移位置
     * @return Response对象，包含返回结果和版本号，解析失败返回null
     */
    fun parseResponse(data: ByteArray, commandOffset: Int): Response? {
        // 检查数据长度：命令字 + 返回结果 + 版本号(3字节)
        if (commandOffset < 0 || commandOffset + 5 > data.size) {
            return null
        }
        
        // The byte is masked to 0..255 before the comparison, and any other command byte makes the
        // parse return null.
        val command = data[commandOffset].toInt() and 0xFF
        if (command != RESPONSE_COMMAND) {
            return null
        }
        
        // 解析返回结果
        val result = data[commandOffset + 1].toInt() and 0xFF
        
        // 解析版本号（从命令字后第2个字节开始，支持数字和字母）
        // 版本号固定为3个字符
        val versionBytes = data.copyOfRange(commandOffset + 2, commandOffset + 2 + VERSION_LENGTH)
        val version = String(versionBytes, Charsets.UTF_8)
        
        return Response(
            result = result,
            version = version
        )
    }
}
