/*
 * Reports Bluetooth scan progress under a caller-chosen event type, with scanType marking the
 * phase. mDevice, mRssi and mScanRecord start as null or 0 and carry a scanned device, its signal
 * strength and raw advertisement bytes.
 */
package wy.android.vm.vmailib.message

import android.bluetooth.BluetoothDevice
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * 笔设备扫描通讯事件
 */
class ScanMessage(sender: Any,
                  type: VMPenEventType,
                  /** 设备蓝牙模式扫描 */
                  var scanType: String) : Event<VMPenEventType>(sender, type) {

    /** 设备蓝牙对象 */
    var mDevice: BluetoothDevice? = null

    /** 蓝牙信号 */
    var mRssi = 0

    /** 广播属性byte[] */
    var mScanRecord: ByteArray? = null

    /**
     * Values for scanType, marking a scan's start, progress and end.
     */
    companion object {
        /** 开始扫描 */
        const val SCAN_TYPE_START = "scan_type_start"

        /** 扫描设备中 */
        const val SCAN_TYPE_SCANNING = "scan_type_scanning"

        /** 扫描设备结束 */
        const val SCAN_TYPE_FINISHED = "scan_type_finished"

    }


}
