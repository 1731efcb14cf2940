/*
 * Combines the locally stored paired device and device info, the backend device API and the BLE
 * recorder manager behind one repository interface. Local data is written as a single row with id
 * 1, and the mapping functions at the end turn null domain fields into empty strings or zero on
 * write and back into null on read. Each hardware command wraps a recorderManager callback or
 * event listener in suspendCancellableCoroutine, resumes it once with a result and detaches the
 * listener on cancellation. disconnect first asks the backend to unbind and then calls
 * disconnectAndClearLocalData, which drops the BLE link and deletes both local tables; a failure
 * in either remote step is only logged.
 */
package com.telvovex.app.data.repository

import android.util.Log
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendBindDeviceRequest
import com.telvovex.app.data.backend.BackendDeviceResponse
import com.telvovex.app.data.local.db.dao.DeviceInfoDao
import com.telvovex.app.data.local.db.dao.PairedDeviceDao
import com.telvovex.app.data.local.db.entity.DeviceInfoEntity
import com.telvovex.app.data.local.db.entity.PairedDeviceEntity
import com.telvovex.app.domain.model.DeviceInfo
import com.telvovex.app.domain.model.PairedDevice
import com.telvovex.app.domain.repository.DischargeResult
import com.telvovex.app.domain.repository.FirmwareUpdateInfo
import com.telvovex.app.domain.repository.IDeviceRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event
import wy.android.vm.vmailib.eventbus.EventListener
import wy.android.vm.vmailib.message.DeviceSNMessage
import wy.android.vm.vmailib.message.NewFileImportMessage
import wy.android.vm.vmailib.service.recorderManager

/**
 * One injected instance serves every caller; it keeps no mutable fields, so all state lives in the
 * DAOs, the backend and recorderManager.
 */
@Singleton
class DeviceRepository @Inject constructor(
    private val pairedDeviceDao: PairedDeviceDao,
    private val deviceInfoDao: DeviceInfoDao,
    private val backendApiClient: BackendApiClient
) : IDeviceRepository {

    /**
     * Maps each emission of the stored paired device to the domain model; a null emission (no
     * stored row) stays null.
     */
    override fun getPairedDevice(): Flow<PairedDevice?> {
        return pairedDeviceDao.getPairedDevice().map { it?.toDomain() }
    }

    override suspend fun getPairedDeviceSync(): PairedDevice? {
        return pairedDeviceDao.getPairedDeviceSync()?.toDomain()
    }

    /**
     * toEntity always sets id 1, so saving replaces the one paired device instead of adding
     * another.
     */
    override suspend fun savePairedDevice(pairedDevice: PairedDevice) {
        pairedDeviceDao.insertOrUpdate(pairedDevice.toEntity())
    }

    override suspend fun deletePairedDevice() {
        pairedDeviceDao.deletePairedDevice()
    }

    override fun getDeviceInfo(): Flow<DeviceInfo?> {
        return deviceInfoDao.getDeviceInfo().map { it?.toDomain() }
    }

    override suspend fun getDeviceInfoSync(): DeviceInfo? {
        return deviceInfoDao.getDeviceInfoSync()?.toDomain()
    }

    override suspend fun saveDeviceInfo(deviceInfo: DeviceInfo) {
        deviceInfoDao.insertOrUpdate(deviceInfo.toEntity())
    }

    /**
     * Only non-blank values overwrite stored ones: with a stored sn "A1", calling with deviceSn =
     * "" and cpuId = "C9" keeps "A1" and stores "C9".
     */
    override suspend fun updateDeviceIdentity(deviceSn: String?, cpuId: String?) {
        val current = deviceInfoDao.getDeviceInfoSync()
        // With no row yet, a fresh row with id 1 is inserted; null arguments become empty strings
        // and the other fields start at zero or empty.
        if (current == null) {
            deviceInfoDao.insertOrUpdate(
                DeviceInfoEntity(
                    id = 1,
                    deviceSn = deviceSn.orEmpty(),
                    cpuId = cpuId.orEmpty(),
                    batteryLevel = 0,
                    firmwareVersion = "",
                    noiseReductionLevel = 0,
                    gainLevel = 0,
                    newFileCount = 0
                )
            )
            return
        }
        deviceInfoDao.updateDeviceIdentity(
            deviceSn = deviceSn?.takeIf { it.isNotBlank() } ?: current.deviceSn,
            cpuId = cpuId?.takeIf { it.isNotBlank() } ?: current.cpuId
        )
    }

    override suspend fun updateBatteryLevel(level: Int) {
        deviceInfoDao.updateBatteryLevel(level)
    }

    override suspend fun updateNewFileCount(count: Int) {
        deviceInfoDao.updateNewFileCount(count)
    }

    override suspend fun updateNoiseReductionLevel(level: Int) {
        deviceInfoDao.updateNoiseReductionLevel(level)
    }

    override suspend fun updateGainLevel(level: Int) {
        deviceInfoDao.updateGainLevel(level)
    }

    /**
     * Remote lookups go straight to backendApiClient; nothing fetched here is written to the local
     * tables.
     */
    override suspend fun getMyDevices(): List<DeviceInfo> {
        return backendApiClient.getMyDevices().map { it.toDomain() }
    }

    override suspend fun getDeviceDetail(deviceSn: String): DeviceInfo {
        return backendApiClient.getDeviceDetail(deviceSn).toDomain()
    }

    /**
     * A null deviceSn is sent to the backend as an empty string; the other fields pass through
     * unchanged.
     */
    override suspend fun bindDevice(deviceInfo: DeviceInfo): DeviceInfo {
        return backendApiClient.bindDevice(
            BackendBindDeviceRequest(
                deviceSn = deviceInfo.deviceSn.orEmpty(),
                cpuId = deviceInfo.cpuId,
                deviceName = deviceInfo.deviceName,
                deviceModel = deviceInfo.deviceModel,
                firmwareVersion = deviceInfo.firmwareVersion,
                hardwareVersion = deviceInfo.hardwareVersion,
                macAddress = deviceInfo.macAddress
            )
        ).toDomain()
    }

    override suspend fun unbindDevice(deviceSn: String, cpuId: String?) {
        backendApiClient.unbindDevice(deviceSn, cpuId)
    }

    /**
     * The local level is written only after the recorder call returns, so if that call throws, the
     * stored value is left as it was.
     */
    override suspend fun setNoiseReductionLevel(level: Int) {
        recorderManager.setNoiseReductionLevel(level)
        deviceInfoDao.updateNoiseReductionLevel(level)
    }

    override suspend fun setGainLevel(level: Int) {
        recorderManager.setGainLevel(level)
        deviceInfoDao.updateGainLevel(level)
    }

    override suspend fun disconnect() {
        // 1. 先通知后端解除设备绑定（用本地保存的 sn + cpuId，不依赖 BLE 在线）
        val stored = getDeviceInfoSync()
        val sn = stored?.deviceSn
        if (!sn.isNullOrBlank()) {
            // A backend failure is only logged, so local data is still cleared even when unbinding
            // remotely fails.
            try {
                backendApiClient.unbindDevice(sn, stored?.cpuId)
            } catch (e: Throwable) {
                Log.w("DeviceRepository", "后端解绑失败: ${e.message}")
            }
        }
        // 2. 本地清理：断开 BLE + 清空 DeviceInfo + PairedDevice
        disconnectAndClearLocalData()
    }

    /**
     * 断开 BLE 并清空本地绑定数据（不调用后端解绑）。
     */
    override suspend fun disconnectAndClearLocalData() {
        // The MAC is read before deletePairedDevice runs; deleting first would lose the address
        // needed to disconnect.
        val deviceMac = getPairedDeviceSync()?.deviceMac
        if (deviceMac != null) {
            try {
                recorderManager.disconnect(deviceMac)
            } catch (e: Throwable) {
                Log.w("DeviceRepository", "断开BLE失败: ${e.message}")
            }
        }
        // Both tables are cleared even if the BLE disconnect threw, because that error is caught
        // and logged above.
        deletePairedDevice()
        deviceInfoDao.deleteAll()
    }

    // ==================== 硬件验证 ====================

    override suspend fun sendDeviceBindCommand(isBind: Boolean, timeout: Long): Boolean =
        suspendCancellableCoroutine { cont ->
            val ok = recorderManager.sendDeviceBindCommand(isBind, timeout, DeviceBindCallback(cont))
            // If the command never entered sending, this resumes with false at once; the isActive
            // guard skips the resume when the continuation has already completed or been
            // cancelled.
            if (!ok && cont.isActive) cont.resume(false)
            cont.invokeOnCancellation(SendDeviceBindCancel)
        }

    override suspend fun setDischarge(on: Boolean, timeout: Long): DischargeResult =
        suspendCancellableCoroutine { cont ->
            val ok = recorderManager.sendDischargeCommand(on, timeout, DischargeCallback(cont))
            if (!ok && cont.isActive) {
                // 命令没能进入发送流程，区分是否已连接以便上层提示
                val r = if (recorderManager.isBleConnected())
                    DischargeResult.NOT_SENT
                else
                    DischargeResult.NOT_CONNECTED
                cont.resume(r)
            }
            cont.invokeOnCancellation(SetDischargeCancel)
        }

    /**
     * Each of the two attempts gets the full timeout on its own; the value is not shared between
     * them.
     */
    override suspend fun refreshHardwareVersion(timeout: Long): String? {
        // 首次读取失败时等待 1 秒后重试一次
        var version = queryHardwareVersionOnce(timeout)
        if (version.isNullOrBlank()) {
            delay(1000)
            version = queryHardwareVersionOnce(timeout)
        }
        // Only a non-blank version is persisted, so a failed read never clears a stored hardware
        // version.
        if (!version.isNullOrBlank()) {
            deviceInfoDao.updateHardwareVersion(version)
        }
        return version
    }

    private suspend fun queryHardwareVersionOnce(timeout: Long): String? =
        suspendCancellableCoroutine { cont ->
            val ok = recorderManager.readHardwareVersion(timeout, HardwareVersionCallback(cont))
            if (!ok && cont.isActive) cont.resume(null)
            cont.invokeOnCancellation(QueryHardwareVersionCancel)
        }

    /**
     * Returns null when no definite answer arrives in time, which callers can tell apart from
     * false (no new files).
     */
    override suspend fun hasUnsyncedFiles(timeout: Long): Boolean? {
        return try {
            withTimeout(timeout) {
                hasUnsyncedFiles()
            }
        } catch (e: TimeoutCancellationException) {
            Log.w("DeviceRepository", "检查未同步文件超时: ${e.message}")
            null
        }
    }

    /**
     * The outer timeout bounds every step below. For example, with timeout 5000, the 400 ms
     * recheck and 200 ms settle delay leave about 4400 ms for the hardware-version read and the SN
     * read together.
     */
    override suspend fun fetchRealDeviceSnViaBle(timeout: Long): String? {
        return try {
            withTimeout(timeout) {
                // 1) 确认 BLE 已连接后再发命令
                var discovered = recorderManager.isBleConnected()
                if (!discovered) {
                    delay(400)
                    discovered = recorderManager.isBleConnected()
                }
                // Returning null from the withTimeout block ends the whole call without sending
                // any command when BLE is still down after the recheck.
                if (!discovered) return@withTimeout null
                delay(200)

                // 2) 先读一次硬件版本（每条回复单独成一条消息，无读缓冲要清）
                // The hardware-version result is ignored; the read only has to finish or fail
                // before the SN read.
                queryHardwareVersionOnce(1500)

                // 3) 读 SN（命令 0x18），事件方式，由外层超时兜底
                fetchRealDeviceSnViaBle()
            }
        } catch (e: TimeoutCancellationException) {
            // Reached when no qualifying SN reply arrives in time; the inner listener is removed
            // on cancellation and null is returned.
            Log.w("DeviceRepository", "BLE 补取设备真 SN 超时（旧固件可能不支持 0x18）: ${e.message}")
            null
        }
    }

    /**
     * Suspends until the recorder reports a non-blank serial for command 0x18; there is no
     * timeout, so it waits until that reply arrives or the caller cancels (the override above
     * bounds it).
     */
    private suspend fun fetchRealDeviceSnViaBle(): String = suspendCancellableCoroutine { cont ->
        var realSn: String? = null
        // lateinit lets the listener object refer to itself so it can unregister from inside
        // performed.
        lateinit var listener: EventListener<VMPenEventType>
        listener = object : EventListener<VMPenEventType> {
            override fun performed(event: Event<VMPenEventType>) {
                // Replies for other commands or with a blank serial are ignored and the listener
                // stays registered.
                if (event is DeviceSNMessage && event.cmd == DeviceSNMessage.CMD_REAL_SN && event.sn.isNotBlank()) {
                    realSn = event.sn
                    Log.d("DeviceRepository", "BLE 补取设备真 SN(0x18): $realSn")
                    // The listener is removed before resuming so that later SN events cannot reach
                    // a completed continuation.
                    recorderManager.removeEventListener(VMPenEventType.DeviceSNEvent, listener)
                    if (cont.isActive) cont.resume(realSn!!)
                }
            }
        }
        // Registering before readDeviceSN18 is sent means a fast reply cannot arrive before anyone
        // is listening.
        recorderManager.addEventListener(VMPenEventType.DeviceSNEvent, listener)
        cont.invokeOnCancellation {
            recorderManager.removeEventListener(VMPenEventType.DeviceSNEvent, listener)
        }
        recorderManager.readDeviceSN18()
    }

    private suspend fun hasUnsyncedFiles(): Boolean = suspendCancellableCoroutine { cont ->
        lateinit var listener: EventListener<VMPenEventType>
        listener = object : EventListener<VMPenEventType> {
            override fun performed(event: Event<VMPenEventType>) {
                if (event is NewFileImportMessage) {
                    // 0 / 255: nothing new, 1: new files present, anything else: keep waiting
                    val result = when (event.state) {
                        0 -> false
                        1 -> true
                        255 -> false
                        else -> null
                    }
                    // The listener is removed only on a definite answer; any other state leaves it
                    // registered to wait for the next event.
                    if (result != null && cont.isActive) {
                        recorderManager.removeEventListener(VMPenEventType.NewFileImportEvent, listener)
                        cont.resume(result)
                    }
                }
            }
        }
        // As with the SN read, the listener is registered before checkNewFile so that an early
        // reply is not lost.
        recorderManager.addEventListener(VMPenEventType.NewFileImportEvent, listener)
        cont.invokeOnCancellation {
            recorderManager.removeEventListener(VMPenEventType.NewFileImportEvent, listener)
        }
        recorderManager.checkNewFile()
    }

    override suspend fun checkForFirmwareUpdate(): Boolean {
        // 目前未实现
        return false
    }

    override suspend fun checkForFirmwareUpdateWithInfo(): FirmwareUpdateInfo? {
        // 目前未实现
        return null
    }

    override suspend fun startFirmwareUpdate(onProgress: (Int) -> Unit) {
        // 目前未实现
    }

    // ==================== 映射函数 ====================

    private fun PairedDeviceEntity.toDomain() = PairedDevice(
        deviceName = deviceName,
        deviceMac = deviceMac,
        deviceUuid = deviceUuid,
        lastConnectedAt = lastConnectedAt
    )

    /**
     * The fixed id 1 keeps at most one paired-device row.
     */
    private fun PairedDevice.toEntity() = PairedDeviceEntity(
        id = 1,
        deviceName = deviceName,
        deviceMac = deviceMac,
        deviceUuid = deviceUuid,
        lastConnectedAt = lastConnectedAt
    )

    /**
     * Blank strings read back as null, and storageFreePercent of 0 or less becomes null, so a
     * stored 37 stays 37 while a stored 0 reads as null.
     */
    private fun DeviceInfoEntity.toDomain() = DeviceInfo(
        deviceSn = deviceSn.ifBlank { null },
        cpuId = cpuId.ifBlank { null },
        batteryLevel = batteryLevel,
        firmwareVersion = firmwareVersion,
        noiseReductionLevel = noiseReductionLevel,
        gainLevel = gainLevel,
        newFileCount = newFileCount,
        storageFreePercent = storageFreePercent.takeIf { it > 0 },
        hardwareVersion = hardwareVersion.ifBlank { null }
    )

    /**
     * The reverse of the mapping above: null fields are stored as "" or 0, so a null
     * storageFreePercent round-trips as 0 and then back to null.
     */
    private fun DeviceInfo.toEntity() = DeviceInfoEntity(
        id = 1,
        deviceSn = deviceSn.orEmpty(),
        cpuId = cpuId.orEmpty(),
        batteryLevel = batteryLevel ?: 0,
        firmwareVersion = firmwareVersion ?: "",
        noiseReductionLevel = noiseReductionLevel,
        gainLevel = gainLevel,
        newFileCount = newFileCount,
        storageFreePercent = storageFreePercent ?: 0,
        hardwareVersion = hardwareVersion ?: ""
    )

    /**
     * Battery level and storage are always set to null and newFileCount to 0 here; a null
     * deviceName becomes an empty string.
     */
    private fun BackendDeviceResponse.toDomain() = DeviceInfo(
        backendDeviceId = id,
        deviceSn = deviceSn,
        cpuId = cpuId,
        deviceName = deviceName.orEmpty(),
        deviceModel = deviceModel,
        firmwareVersion = firmwareVersion,
        hardwareVersion = hardwareVersion,
        macAddress = macAddress,
        batteryLevel = null,
        newFileCount = 0,
        storageFreePercent = null,
        customerId = customerId,
        customerName = customerName,
        chargeEnabled = chargeEnabled
    )
}
