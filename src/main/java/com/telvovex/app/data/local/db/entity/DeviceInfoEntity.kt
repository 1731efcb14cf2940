/*
 * Room table of device status; rows built without an explicit id all share primary key 1.
 */
package com.telvovex.app.data.local.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The battery, firmware, noise reduction, gain and new file count fields have no defaults, so
 * every construction must supply them.
 */
@Entity(tableName = "device_info")
data class DeviceInfoEntity(
    @PrimaryKey val id: Long = 1,
    val deviceSn: String = "",
    val cpuId: String = "",
    val batteryLevel: Int,
    val firmwareVersion: String,
    val noiseReductionLevel: Int,
    val gainLevel: Int,
    val newFileCount: Int,
    val storageFreePercent: Int = 0,
    val hardwareVersion: String = ""
)
