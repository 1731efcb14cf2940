/*
 * Room table for a paired device; omitted ids default to key 1, and the MAC and UUID may be null.
 */
package com.telvovex.app.data.local.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "paired_device")
data class PairedDeviceEntity(
    @PrimaryKey val id: Long = 1,
    val deviceName: String,
    val deviceMac: String?,
    val deviceUuid: String?,
    val lastConnectedAt: Long
)
