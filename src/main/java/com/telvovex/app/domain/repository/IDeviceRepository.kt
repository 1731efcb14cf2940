/*
 * Declares the device contract, which reads a device in two ways: Flows for the current device
 * info and paired device, and matching one-shot suspend getters. Suspend update calls store values
 * the device reports, and set calls change settings. Backend calls bind, unbind and look up
 * devices by serial number. BLE-based queries take a timeout parameter that defaults to 3000 or
 * 5000, and they return nullable or Boolean results. Discharge reports a DischargeResult so
 * callers can tell a device error, a timeout, a command that was never sent and a missing
 * connection apart.
 */
package com.telvovex.app.domain.repository

import com.telvovex.app.domain.model.DeviceInfo
import com.telvovex.app.domain.model.PairedDevice
import kotlinx.coroutines.flow.Flow

/**
 * The nullable DeviceInfo and PairedDevice results in both the Flow and the Sync forms cover the
 * case where nothing is stored.
 */
interface IDeviceRepository {
    /**
     * 获取当前设备信息
     */
    fun getDeviceInfo(): Flow<DeviceInfo?>

    /**
     * 保存设备信息
     */
    suspend fun saveDeviceInfo(deviceInfo: DeviceInfo)

    /**
     * 获取当前配对的设备
     */
    fun getPairedDevice(): Flow<PairedDevice?>

    /**
     * 保存配对设备
     */
    suspend fun savePairedDevice(pairedDevice: PairedDevice)

    /**
     * 删除配对设备
     */
    suspend fun deletePairedDevice()

    /**
     * 断开设备连接
     */
    suspend fun disconnect()

    /**
     * 更新设备 SN 与 CPU ID；为空的一项保留已存的值
     */
    suspend fun updateDeviceIdentity(deviceSn: String?, cpuId: String?)

    /**
     * 更新设备电池电量
     */
    suspend fun updateBatteryLevel(level: Int)

    /**
     * 更新新录音文件数量
     */
    suspend fun updateNewFileCount(count: Int)

    /**
     * 更新设备降噪等级
     */
    suspend fun updateNoiseReductionLevel(level: Int)

    /**
     * 更新设备增益等级
     */
    suspend fun updateGainLevel(level: Int)

    /**
     * 设置降噪等级
     */
    suspend fun setNoiseReductionLevel(level: Int)

    /**
     * 设置增益等级
     */
    suspend fun setGainLevel(level: Int)

    /**
     * 同步获取当前设备信息
     */
    suspend fun getDeviceInfoSync(): DeviceInfo?

    /**
     * 同步获取当前配对设备
     */
    suspend fun getPairedDeviceSync(): PairedDevice?

    /**
     * 绑定设备
     */
    suspend fun bindDevice(deviceInfo: DeviceInfo): DeviceInfo

    /**
     * 查询我的设备列表
     */
    suspend fun getMyDevices(): List<DeviceInfo>

    /**
     * 查询设备详情
     */
    suspend fun getDeviceDetail(deviceSn: String): DeviceInfo

    /**
     * 解绑设备
     * @param cpuId 可选的 CPU ID
     */
    suspend fun unbindDevice(deviceSn: String, cpuId: String? = null)

    /**
     * 断开设备连接并清除本地数据
     */
    suspend fun disconnectAndClearLocalData()

    /**
     * 通过 BLE 获取真实硬件序列号（SN）。
     */
    suspend fun fetchRealDeviceSnViaBle(timeout: Long = 3000): String?

    /**
     * 发送设备绑定/解绑 BLE 指令。
     * @return 是否成功
     */
    suspend fun sendDeviceBindCommand(isBind: Boolean, timeout: Long = 5000): Boolean

    /**
     * 检查设备是否有未同步到本地的录音文件。
     */
    suspend fun hasUnsyncedFiles(timeout: Long = 5000): Boolean?

    /**
     * 固件更新相关接口
     * @deprecated 请使用 [SettingsViewModel] 中的对应接口
     */
    @Deprecated("Use SettingsViewModel instead", ReplaceWith(""))
    suspend fun checkForFirmwareUpdate(): Boolean
    
    /**
     * These firmware members are deprecated at the default warning level, so existing callers
     * still compile but are pointed to SettingsViewModel.
     */
    @Deprecated("Use SettingsViewModel instead", ReplaceWith(""))
    suspend fun checkForFirmwareUpdateWithInfo(): FirmwareUpdateInfo?

    /**
     * 刷新硬件版本号（带超时）
     */
    suspend fun refreshHardwareVersion(timeout: Long = 5000): String?
    
    @Deprecated("Use SettingsViewModel instead", ReplaceWith(""))
    suspend fun startFirmwareUpdate(onProgress: (Int) -> Unit)

    /**
     * 设置静电泄放
     * @param on 是否开启
     * @param timeout 等待设备确认的超时时间
     */
    suspend fun setDischarge(on: Boolean, timeout: Long = 5000): DischargeResult
}
