/*
 * Describes one device's identity, connection state and settings; every field has a default, so a
 * partial instance can be built.
 */
package com.telvovex.app.domain.model

data class DeviceInfo(
    val deviceId: String = "",
    val backendDeviceId: Long? = null,
    val deviceSn: String? = null,
    val cpuId: String? = null,
    val deviceName: String = "",
    val deviceModel: String? = null,
    val firmwareVersion: String? = null,
    val hardwareVersion: String? = null,
    val macAddress: String? = null,
    val batteryLevel: Int? = null,
    val isConnected: Boolean = false,
    val newFileCount: Int = 0,
    val noiseReductionLevel: Int = 0,
    val gainLevel: Int = 0,
    val storageFreePercent: Int? = null,
    val customerId: Long? = null,
    val customerName: String? = null,
    val chargeEnabled: Boolean? = null,
)
