/*
 * Keeps the single paired device as row id 1; insertOrUpdate replaces it whole, and
 * getPairedDevice's Flow re-emits on each change.
 */
package com.telvovex.app.data.local.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.telvovex.app.data.local.db.entity.PairedDeviceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PairedDeviceDao {
    @Query("SELECT * FROM paired_device WHERE id = 1")
    fun getPairedDevice(): Flow<PairedDeviceEntity?>

    @Query("SELECT * FROM paired_device WHERE id = 1")
    suspend fun getPairedDeviceSync(): PairedDeviceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(pairedDevice: PairedDeviceEntity)

    @Update
    suspend fun updatePairedDevice(pairedDevice: PairedDeviceEntity)

    /**
     * Deletes every row, not only id 1, so both getters then yield null.
     */
    @Query("DELETE FROM paired_device")
    suspend fun deletePairedDevice()
}
