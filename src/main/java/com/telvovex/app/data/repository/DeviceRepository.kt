package com.telvovex.app.data.repository

import android.util.Log
import com.telvovex.app.data.local.db.AppDatabase
import com.telvovex.app.data.local.db.entity.DeviceInfoEntity
import com.telvovex.app.data.local.db.entity.PairedDeviceEntity
import com.telvovex.app.domain.model.DeviceInfo
import com.telvovex.app.domain.model.PairedDevice
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.suspendCancellableCoroutine
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event
import wy.android.vm.vmailib.eventbus.EventListener
import wy.android.vm.vmailib.message.DeviceSNMessage
import wy.android.vm.vmailib.message.NewFileImportMessage
import wy.android.vm.vmailib.service.getRecorderManager

/**
 * 设备仓库
 */
@Singleton
class DeviceRepository @Inject constructor(
    private val appDatabase: AppDatabase
) {
    /**
     * Suspends until the recorder reports a non-blank serial for command 0x18; there is no
     * timeout, so it waits until that reply arrives or the caller cancels.
     */
    suspend fun fetchRealDeviceSnViaBle(): String = suspendCancellableCoroutine { cont ->
        var realSn: String? = null
        // lateinit lets the listener remove itself once it has its answer.
        lateinit var listener: EventListener<VMPenEventType>
        listener = object : EventListener<VMPenEventType> {
            override fun performed(event: Event) {
                if (event is DeviceSNMessage && event.cmd == 0x18 && event.sn.isNotBlank()) {
                    realSn = event.sn
                    Log.d("DeviceRepository", "BLE 补取设备真 SN(0x18): $realSn")
                    getRecorderManager().removeEventListener(VMPenEventType.DeviceSNEvent, listener)
                    // The isActive check stops a resume after cancellation or a second resume if
                    // another matching event arrives.
                    if (cont.isActive) cont.resume(realSn!!)
                }
            }
        }
        getRecorderManager().addEventListener(VMPenEventType.DeviceSNEvent, listener)
        cont.invokeOnCancellation {
            getRecorderManager().removeEventListener(VMPenEventType.DeviceSNEvent, listener)
        }
        // The request goes out only after the listener is registered, so an early reply cannot be
        // missed.
        getRecorderManager().readDeviceSN18()
    }

    /**
     * Returns true only for state 1; like the serial read, it has no timeout.
     */
    suspend fun hasUnsyncedFiles(): Boolean = suspendCancellableCoroutine { cont ->
        lateinit var listener: EventListener<VMPenEventType>
        listener = object : EventListener<VMPenEventType> {
            override fun performed(event: Event) {
                if (event is NewFileImportMessage) {
                    // 0 / 255: nothing new, 1: new files present, anything else: keep waiting
                    val result = when (event.state) {
                        0 -> false
                        1 -> true
                        255 -> false
                        else -> null
                    }
                    // Any other state leaves the listener registered and the coroutine suspended.
                    if (result != null && cont.isActive) {
                        getRecorderManager().removeEventListener(VMPenEventType.NewFileImportEvent, listener)
                        cont.resume(result)
                    }
                }
            }
        }
        getRecorderManager().addEventListener(VMPenEventType.NewFileImportEvent, listener)
        cont.invokeOnCancellation {
            getRecorderManager().removeEventListener(VMPenEventType.NewFileImportEvent, listener)
        }
        getRecorderManager().checkNewFile()
    }

    private fun DeviceInfoEntity.toDomain() = DeviceInfo(
        deviceSn = deviceSn,
        deviceMac = deviceMac,
        lastUpdateTime = lastUpdateTime,
        noteAmount = noteAmount,
        storageAmount = storageAmount
    )

    private fun PairedDeviceEntity.toDomain() = PairedDevice(
        deviceMac = deviceMac,
        deviceName = deviceName,
        deviceSn = deviceSn,
        isPaired = isPaired,
        lastConnectedTime = lastConnectedTime
    )

    /**
     * Emits null while no device row is stored.
     */
    fun getDeviceInfo(): Flow<DeviceInfo?> =
        appDatabase.deviceInfoDao().getDeviceInfo().map { it?.toDomain() }

    fun getPairedDevice(): Flow<PairedDevice?> =
        appDatabase.pairedDeviceDao().getPairedDevice().map { it?.toDomain() }
}
