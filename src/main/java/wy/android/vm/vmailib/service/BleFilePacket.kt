/*
 * Validates one raw file packet received over BLE and extracts its payload. Length, the 0xFF
 * header, the sequence number and the trailing CRC16 are checked in turn, and any mismatch throws
 * IllegalArgumentException from require.
 */
package wy.android.vm.vmailib.service

import wy.android.vm.vmailib.util.ChecksumCalculatorUtils

data class BleFilePacket(
    val number: Int,
    val payload: ByteArray,
    val isLast: Boolean,
) {
    companion object {
        private const val HeaderSize = 6

        @Suppress("MagicNumber")
        fun parse(data: ByteArray, expectedNumber: Int, totalPackets: Int): BleFilePacket {
            val packetSize = data.size
            // The payload is the size minus the six-byte header and the two CRC bytes, so it is
            // 240 or 320 bytes.
            require(packetSize == 248 || packetSize == 328) {
                "Invalid file packet length"
            }
            require(data.take(3).all { it == 0xFF.toByte() }) {
                "Invalid file packet header"
            }
            require(totalPackets > 0) { "Missing file packet count" }
            // Packet number: 24-bit big-endian after the header
            val number = ((data[3].toInt() and 0xFF) shl 16) or
                ((data[4].toInt() and 0xFF) shl 8) or (data[5].toInt() and 0xFF)
            // Packets must arrive strictly in order: number bytes 00 01 02 give 258, which is
            // accepted only if the caller expected 258 and totalPackets is above it.
            require(number == expectedNumber && number < totalPackets) {
                "Unexpected file packet number"
            }
            // Trailing CRC16, little-endian, over everything before it
            val packetCrc = ((data[data.size - 2].toInt() and 0xFF) or
                ((data.last().toInt() and 0xFF) shl 8))
            val crc = ChecksumCalculatorUtils.getCRC16(data.copyOfRange(0, data.size - 2))
            require(crc == packetCrc) { "Invalid file packet CRC" }
            // The CRC covers the header and payload; isLast marks the final index, for example
            // number 9 when totalPackets is 10.
            return BleFilePacket(number, data.copyOfRange(HeaderSize, data.size - 2), number == totalPackets - 1)
        }
    }
}
