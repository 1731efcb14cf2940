/*
 * Body for bindDevice. Only deviceSn is required; the other fields default to null, which Gson
 * omits when serializing.
 */
package com.telvovex.app.data.backend

data class BackendBindDeviceRequest(
    val deviceSn: String,
    val cpuId: String? = null,
    val deviceName: String? = null,
    val bluetoothName: String? = null,
    val deviceModel: String? = null,
    val firmwareVersion: String? = null,
    val hardwareVersion: String? = null,
    val macAddress: String? = null
)
