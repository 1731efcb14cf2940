package wy.android.vm.vmailib.service

/**
 * 设备SN码读取协议（SN码读取，命令0x18）
 * 包含一个结果码和一个16字节定长的SN串
 */
object DeviceSnProtocol {

    // 命令字节
    const val COMMAND = 0x18
    const val RESPONSE_COMMAND = 0x18

    // 结果码
    const val RESULT_SUCCESS = 0x01

    // SN串长度（16字节）
    private const val SN_LENGTH = 16

    /**
     * 解析设备SN响应数据
     * 响应格式：命令(1字节) + 结果码(1字节) + SN串(16字节) = 18字节
     * @param data 收到的完整数据
     * @param commandOffset 命令的偏移位置（如果是0，则正好在数据开头；如果是6，则需要跳过6个字节）
     * @return Response 包含结果码和SN串，如果数据格式不正确返回null
     */
    fun parseResponse(data: ByteArray, commandOffset: Int): Response? {
        // That is 1 + 1 + 16 = 18 bytes. With commandOffset 6 the data needs at least 24 bytes.
        val responseLength = 1 + 1 + SN_LENGTH  // 命令 + 结果码 + SN串(16字节) = 18字节
        
        // 检查数据长度是否足够
        if (commandOffset < 0 || commandOffset + responseLength > data.size) {
            return null
        }
        
        // 提取各个字段
        val command = data[commandOffset].toInt() and 0xFF
        // Any result value is accepted, and success is decided only by Response.success.
        val result = data[commandOffset + 1].toInt() and 0xFF
        
        // 验证命令字节
        if (command != RESPONSE_COMMAND) {
            return null
        }
        
        // 提取SN串（16字节）
        val snBytes = data.copyOfRange(commandOffset + 2, commandOffset + 2 + SN_LENGTH)
        // 去除首尾空白字符
        val sn = String(snBytes, Charsets.UTF_8).trim { it.isWhitespace() || it == '\u0000' }
        
        // trim removes both whitespace padding and NUL bytes, so a zero-padded SN is cleaned.
        return Response(
            result = result,
            sn = sn
        )
    }

    /**
     * 构建读取设备SN命令
     * @return 命令字节数组：[0x18]
     */
    fun buildQueryCommand(): ByteArray {
        return byteArrayOf(
            COMMAND.toByte()
        )
    }

    /**
     * 设备SN响应数据类
     */
    data class Response(
        val result: Int,    // 结果码（RESULT_SUCCESS表示成功）
        val sn: String      // SN串（已去除首尾空白字符）
    ) {
        /**
         * Success is 0x01 here, unlike the 0x00 used by the command 0x50 protocols.
         */
        val success: Boolean
            get() = result == RESULT_SUCCESS
    }
}
