/*
 * Decodes device bytes into big-endian unsigned integers and packed BCD digit strings.
 */
package wy.android.vm.vmailib.util

/**
 * 大端无符号整数：2字节 00 1E -> 30
 */
fun byte2Int(bytes: ByteArray): Int {
    var value = 0
    for (b in bytes) {
        // Masking with 0xFF stops sign extension, so 0x80 adds 128. Past four bytes, only the last
        // four survive.
        value = (value shl 8) or (b.toInt() and 0xFF)
    }
    return value
}

/**
 * 压缩BCD转数字串，高半字节在前：24 05 17 10 30 00 -> "240517103000"
 */
fun byteArrayToBCD(bytes: ByteArray): String {
    val sb = StringBuilder(bytes.size * 2)
    for (b in bytes) {
        sb.append((b.toInt() shr 4) and 0x0F)
        sb.append(b.toInt() and 0x0F)
    }
    return sb.toString()
}
