/*
 * Parses the device's reply to a Wi-Fi open or close command and picks the SSID to report for the
 * hotspot.
 */
package wy.android.vm.vmailib.ota

object WifiSwitchProtocol {

    const val ACTION_CLOSE = 0x00
    const val ACTION_OPEN = 0x01

    const val RESULT_CLOSE_SUCCESS = 0x01
    const val RESULT_OPEN_SUCCESS = 0x01
    const val RESULT_OPEN_SUCCESS_COMPAT = 0x00

    const val WIFI_INFO_TIMEOUT_MILLIS = 20_000L

    fun parseResponse(data: ByteArray, commandOffset: Int): Response? {
        val actionOffset = commandOffset + 1
        val resultOffset = commandOffset + 2
        // The reply needs bytes through commandOffset+2. Anything shorter, or a negative offset,
        // gives null, and the command byte is not checked.
        if (commandOffset < 0 || data.size <= resultOffset) return null

        return Response(
            action = data[actionOffset].toInt().and(0xFF),
            result = data[resultOffset].toInt().and(0xFF)
        )
    }

    fun resolveHotspotSsid(
        bluetoothDeviceName: String?,
        reportedSsid: String?
    ): String? {
        // The trimmed Bluetooth name wins when it is non-blank, and the trimmed reported SSID is
        // used otherwise. The result is null when both are null or blank.
        return bluetoothDeviceName?.trim()?.takeIf { it.isNotEmpty() }
            ?: reportedSsid?.trim()?.takeIf { it.isNotEmpty() }
    }

    data class Response(
        val action: Int,
        val result: Int
    ) {
        val success: Boolean
            get() = when (action) {
                ACTION_CLOSE -> result == RESULT_CLOSE_SUCCESS
                ACTION_OPEN -> result == RESULT_OPEN_SUCCESS || result == RESULT_OPEN_SUCCESS_COMPAT
                else -> false
            }
    }
}
