/*
 * Records a paired device; lastConnectedAt is required, MAC and UUID optional.
 */
package com.telvovex.app.domain.model

data class PairedDevice(
    val deviceName: String,
    val deviceMac: String?,
    val deviceUuid: String?,
    val lastConnectedAt: Long,
)
