/*
 * Handles the BLE GATT events of one connect attempt, tagged with the generation that was current
 * when the callback was created. Every event except the success log first compares that number
 * with service.connectionGeneration and returns if they differ. This keeps events from an older
 * attempt from changing the state of a newer one. Success stores the device, arms a 10-second
 * failure timer and starts subscription. Disconnection bumps the generation, resets readiness, the
 * timer and pending command callbacks, aborts any BLE file download, stops an active meeting and
 * reports DisConnected.
 */
package wy.android.vm.vmailib.service

import android.bluetooth.BluetoothGatt
import android.util.Log

import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

import wy.android.vm.vmailib.bean.BleState
import wy.android.vm.vmailib.bean.LiveMeetState
import wy.android.vm.vmailib.message.BleFileDownloadMessage

class ConnectDeviceCallback(
    private val generation: Long,
    private val service: AIMeetService,
    private val mac: String
) : BleGattCallback() {
    override fun onStartConnect() {
        if (generation != service.connectionGeneration) return
        service.updateBleState(mac, BleState.Connecting)

    }

    override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
        if (generation != service.connectionGeneration) return
        service.updateBleState(mac, BleState.ConnectFailure)
    }

    override fun onConnectSuccess(
        bleDevice: BleDevice,
        gatt: BluetoothGatt?,
        status: Int
    ) {
        Log.d(service.TAG,"onConnectSuccess $mac}")
        if (generation != service.connectionGeneration) return
        service.mCurBleDevice = bleDevice

        //连接10秒没有继续往下,认定失败.

        Runnable {
            service.failConnection(generation)
        }.let {
            // The runnable is stored on the service so that onDisConnected can remove it.
            service.connectionTimeout = it
            service.mHandler.postDelayed(it, 10000)
        }


        // isRec = false is passed with this attempt's generation.
        service.subscribeForConnection(bleDevice, generation, isRec = false)
    }

    override fun onDisConnected(
        isActiveDisConnected: Boolean, device: BleDevice?,
        gatt: BluetoothGatt?, status: Int
    ) {
        if (generation != service.connectionGeneration) return
        // Bumping the generation makes this callback, and any other holding the old number, ignore
        // all further events.
        service.connectionGeneration++
        service.connectionReadiness.reset()

        //取消连接超时定时器
        service.connectionTimeout?.let {
            service.mHandler.removeCallbacks(it)
        }
        service.connectionTimeout = null

        service.mCommandManager.cancelAllCallbacks()

        Log.d(
            service.TAG, "onDisConnected: " +
                    "isActiveDisConnected=${isActiveDisConnected}, mac=${device?.mac}, status=${status}"
        )

        // A non-null output stream means a BLE file download is open. It is reported as
        // disconnected and cleaned up, and its timeout runnable is removed.
        if (service.mBleDownloadOutputStream != null) {
            Log.e(
                service.TAG, "[BLE下载] 连接断开，终止下载: ${service.mBleDownloadFileName}"
            )
            BleFileDownloadMessage(service).apply {
                fileName = service.mBleDownloadFileName
                this.status = BleFileDownloadMessage.STATUS_DISCONNECTED
                service.dispatchEvent(this)
            }
            service.cleanupBleDownload()
            service.mDownloadTimeoutRunnable?.let { r ->
                service.mHandler.removeCallbacks(r)
            }
            service.mDownloadTimeoutRunnable = null
        }

        // A meeting is stopped only while it is starting, restarting or paused, and only when the
        // recorder has a record id.
        if (listOf(
                LiveMeetState.Starting, LiveMeetState.ReStarting, LiveMeetState.Pause
            ).contains(service.meetState)) {
            service.mWavRecorder?.mRecordId?.let {
                service.stopMeet(recordId = it)
            }
        }

        service.updateBleState(mac, BleState.DisConnected)

        if (service.mCurBleDevice != null && service.mCurBleDevice?.mac?.equals(device?.mac) == true) {

        }
    }
}
