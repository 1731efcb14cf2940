package wy.android.vm.vmailib.service

/**
 * 放电控制协议（命令0x50，子命令0x02）
 * 控制设备放电开关
 */
object DischargeProtocol {

    // 命令字节
    const val COMMAND = 0x50

    // 子命令字节
    const val SUB_COMMAND = 0x02

    // 操作码
    const val ACTION_OFF = 0x00  // 关闭放电
    const val ACTION_ON = 0x01   // 打开放电

    // 结果码
    const val RESULT_SUCCESS = 0x00

    // 固定尾字节
    const val TRAILER = 0x00

    /**
     * 解析放电控制响应数据
     * 响应格式：命令(1字节) + 子命令(1字节) + 操作码(1字节) + 结果码(1字节)
     * @param data 收到的完整数据
     * @param commandOffset 命令的偏移位置（如果是0，则正好在数据开头；如果是6，则需要跳过6个字节）
     * @return Response 包含操作码和结果码，如果数据格式不正确返回null
     */
    fun parseResponse(data: ByteArray, commandOffset: Int): Response? {
        // The response has no trailer, while the request has 4 bytes including TRAILER. With
        // commandOffset 6 the data needs at least 10 bytes.
        val responseLength = 4  // 命令 + 子命令 + 操作码 + 结果码(计算到结果码)
        
        // 检查数据长度是否足够
        if (commandOffset < 0 || commandOffset + responseLength > data.size) {
            return null
        }
        
        // 提取各个字段
        val command = data[commandOffset].toInt() and 0xFF
        // Command 0x50 is shared with DeviceBindProtocol, so only sub-command 0x02 separates the
        // two. A bind response is rejected here.
        val subCommand = data[commandOffset + 1].toInt() and 0xFF
        val action = data[commandOffset + 2].toInt() and 0xFF
        val result = data[commandOffset + 3].toInt() and 0xFF
        
        // 验证命令字节
        if (command != COMMAND || subCommand != SUB_COMMAND) {
            return null
        }
        // The result byte is not validated, so a failure code still returns a Response, with
        // success false.
        if (action != ACTION_ON && action != ACTION_OFF) {
            return null
        }
        
        return Response(
            action = action,
            result = result
        )
    }

    /**
     * 构建放电控制命令
     * @param on true 表示打开放电，false 表示关闭放电
     * @return 命令字节数组：[0x50, 0x02, 0x01/0x00, 0x00]
     */
    fun buildCommand(on: Boolean): ByteArray {
        val action = if (on) ACTION_ON else ACTION_OFF
        // on = true gives [0x50, 0x02, 0x01, 0x00]; false gives [0x50, 0x02, 0x00, 0x00].
        return byteArrayOf(
            COMMAND.toByte(),
            SUB_COMMAND.toByte(),
            action.toByte(),
            TRAILER.toByte()
        )
    }

    /**
     * 放电控制命令响应数据类
     */
    data class Response(
        val action: Int,    // 操作码（ACTION_ON或ACTION_OFF）
        val result: Int     // 结果码（RESULT_SUCCESS）
    ) {
        /**
         * Success means the result is 0x00.
         */
        val success: Boolean
            get() = result == RESULT_SUCCESS
            
    }
}
