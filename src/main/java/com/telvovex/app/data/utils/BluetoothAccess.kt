/*
 * Checks whether Bluetooth scanning and connecting can go ahead, and turns the first blocker into
 * a user-facing message, or null when nothing blocks. issue() checks the permissions from
 * requiredPermissions() before it looks at the adapter, so a missing permission is reported even
 * when Bluetooth is also off.
 */
package com.telvovex.app.data.utils

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 蓝牙访问工具类
 *
 * 检查蓝牙权限和蓝牙开关状态，返回用户可读的错误信息。
 *
 * Android 12+ 需要 BLUETOOTH_SCAN 和 BLUETOOTH_CONNECT 权限。
 * Android 11 及以下需要 ACCESS_FINE_LOCATION 权限。
 * 无论哪个版本，蓝牙必须开启才能进行扫描和连接。
 */
@Singleton
class BluetoothAccess @Inject constructor(
    @ApplicationContext private val context: Context
) {

    /**
     * 检查蓝牙权限和蓝牙开关状态。
     *
     * @return 当权限不足或蓝牙未开启时返回用户可读的错误信息字符串，
     *         权限充足且蓝牙已开启时返回 null。
     */
    fun issue(): String? {
        // 检查必要权限
        val requiredPerms = requiredPermissions()

        // Every permission in the list must be granted; one denied entry, such as
        // BLUETOOTH_CONNECT on Android 12+, fails the whole check.
        val allGranted = requiredPerms.all { perm ->
            ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
        }
        if (!allGranted) {
            return "蓝牙权限未开启，请点击连接设备重新授权"
        }

        // 检查蓝牙是否已开启
        return try {
            // The lookup is inside try, so a SecurityException gives the same permission message
            // as above.
            val manager = context.getSystemService(BluetoothManager::class.java)
            val adapter = manager?.adapter
            when {
                // A null adapter means the device has no Bluetooth; it is tested before isEnabled
                // so the smart cast below holds.
                adapter == null -> "此设备不支持蓝牙"
                !adapter.isEnabled -> "请先开启蓝牙"
                else -> null
            }
        } catch (_: SecurityException) {
            // 无法访问蓝牙服务时按权限不足处理
            "蓝牙权限未开启，请点击连接设备重新授权"
        }
    }

    companion object {
        /** The runtime permissions scanning and connecting need (the device-connection guide asks for them). */
        fun requiredPermissions(): List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
}
