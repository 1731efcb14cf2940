/*
 * Stores device status as a single row with id 1: the two getters read that row, and each partial
 * update changes one or two columns of it. The UPDATE statements do nothing until insertOrUpdate
 * has written an entity with id 1, and the getters only see a row with that id.
 */
package com.telvovex.app.data.local.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.telvovex.app.data.local.db.entity.DeviceInfoEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DeviceInfoDao {
    /**
     * The Flow emits null while row 1 is absent and emits again when the device_info table
     * changes.
     */
    @Query("SELECT * FROM device_info WHERE id = 1")
    fun getDeviceInfo(): Flow<DeviceInfoEntity?>

    @Query("SELECT * FROM device_info WHERE id = 1")
    suspend fun getDeviceInfoSync(): DeviceInfoEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(deviceInfo: DeviceInfoEntity)

    @Update
    suspend fun updateDeviceInfo(deviceInfo: DeviceInfoEntity)

    /**
     * Returns nothing, so a caller cannot tell whether row 1 existed and was changed.
     */
    @Query("UPDATE device_info SET batteryLevel = :level WHERE id = 1")
    suspend fun updateBatteryLevel(level: Int)

    @Query("UPDATE device_info SET deviceSn = :deviceSn, cpuId = :cpuId WHERE id = 1")
    suspend fun updateDeviceIdentity(deviceSn: String, cpuId: String)

    @Query("UPDATE device_info SET cpuId = :cpuId WHERE id = 1")
    suspend fun updateCpuId(cpuId: String)

    @Query("UPDATE device_info SET newFileCount = :count WHERE id = 1")
    suspend fun updateNewFileCount(count: Int)

    @Query("UPDATE device_info SET noiseReductionLevel = :level WHERE id = 1")
    suspend fun updateNoiseReductionLevel(level: Int)

    @Query("UPDATE device_info SET gainLevel = :level WHERE id = 1")
    suspend fun updateGainLevel(level: Int)

    @Query("UPDATE device_info SET hardwareVersion = :version WHERE id = 1")
    suspend fun updateHardwareVersion(version: String)

    /**
     * Clears the table, after which every getter returns null until the next insertOrUpdate.
     */
    @Query("DELETE FROM device_info")
    suspend fun deleteAll()
}
