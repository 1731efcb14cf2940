package wy.android.vm.vmailib.service

/**
 * 激活/解绑设备协议（绑定设备，命令0x50）
 * 包含一个子命令和一个操作码，返回一个结果码
 */
object DeviceBindProtocol {

    // 命令字节
    const val COMMAND = 0x50

    // 子命令字节
    const val SUB_COMMAND = 0x01

    // 操作码
    const val ACTION_DEACTIVATE = 0x00  // 解绑
    const val ACTION_ACTIVATE = 0x01    // 激活

    // 结果码
    const val RESULT_SUCCESS = 0x00

    /**
     * 解析设备绑定/解绑响应数据
     * 响应格式：命令(1字节) + 子命令(1字节) + 操作码(1字节) + 结果码(1字节)
     * @param data 收到的完整数据
     * @param commandOffset 命令的偏移位置（如果是0，则正好在数据开头；如果是6，则需要跳过6个字节）
     * @return Response 包含操作码和结果码，如果数据格式不正确返回null
     */
    fun parseResponse(data: ByteArray, commandOffset: Int): Response? {
        // With commandOffset 6 the data needs at least 10 bytes. The check runs before any index,
        // so all four reads stay in range.
        val responseLength = 4  // 命令 + 子命令 + 操作码 + 结果码
        
        // 检查数据长度是否足够
        if (commandOffset < 0 || commandOffset + responseLength > data.size) {
            return null
        }
        
        // 提取各个字段
        val command = data[commandOffset].toInt() and 0xFF
        // Masking with 0xFF turns signed bytes into 0..255, so values such as 0x80 compare as 128.
        val subCommand = data[commandOffset + 1].toInt() and 0xFF
        val action = data[commandOffset + 2].toInt() and 0xFF
        val result = data[commandOffset + 3].toInt() and 0xFF
        
        // 验证命令、子命令和操作码
        if (command != COMMAND || subCommand != SUB_COMMAND) {
            return null
        }
        // The result byte is not validated, so a failure code still returns a Response, with
        // success false.
        if (action != ACTION_ACTIVATE && action != ACTION_DEACTIVATE) {
            return null
        }
        
        return Response(
            action = action,
            result = result
        )
    }
    
    /**
     * 构建绑定设备命令
     * @param isBind true 表示激活/绑定，false 表示解绑
     * @return 命令字节数组：[0x50, 0x01, 0x00或0x01]
     */
    fun buildCommand(isBind: Boolean): ByteArray {
        val action = if (isBind) ACTION_ACTIVATE else ACTION_DEACTIVATE
        // The request has 3 bytes, while the response has 4 including the result.
        return byteArrayOf(
            COMMAND.toByte(),
            SUB_COMMAND.toByte(),
            action.toByte()
        )
    }

    /**
     * 设备绑定/解绑响应数据类
     */
    data class Response(
        val action: Int,    // 操作码（ACTION_ACTIVATE或ACTION_DEACTIVATE）
        val result: Int     // 结果码（RESULT_SUCCESS表示成功）
    ) {
        /**
         * Success is 0x00 here, unlike DeviceSnProtocol.
         */
        val success: Boolean
            get() = result == RESULT_SUCCESS
            
    }
}
