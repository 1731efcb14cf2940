/*
 * Holds one device record from the backend; only id and deviceSn are required, and every other
 * field may be null.
 */
package com.telvovex.app.data.backend

data class BackendDeviceResponse(
    val id: Long,
    val deviceSn: String,
    val cpuId: String?,
    val deviceName: String?,
    val deviceModel: String?,
    val firmwareVersion: String?,
    val hardwareVersion: String?,
    val macAddress: String?,
    val status: Int?,
    val bindStatus: Int?,
    val customerId: Long? = null,
    val customerName: String? = null,
    val chargeEnabled: Boolean? = null
)
