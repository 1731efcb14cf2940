/*
 * Chains the notification setup for one connection attempt. Success on the command channel sets
 * its flag and requests the audio subscription, and success on the audio channel sets its flag and
 * starts authentication. Each success or data callback compares its generation with the service's
 * current one, so events from a superseded connection are dropped.
 */
package wy.android.vm.vmailib.service

import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

class ConnectionNotifyCallback(
    private val service: AIMeetService,
    private val device: BleDevice,
    private val generation: Long,
    private val audio: Boolean,
    private val callback: BleNotifyCallback,
) : BleNotifyCallback() {
    override fun onNotifySuccess() {
        if (generation != service.connectionGeneration) return
        if (audio) {
            service.connectionReadiness.audioNotifications = true
            service.authDevice()
        } else {
            service.connectionReadiness.commandNotifications = true
            service.subscribeForConnection(device, generation, true)
        }
    }

    /**
     * Failures are forwarded with this callback's own generation, without the check.
     */
    override fun onNotifyFailure(exception: BleException) = service.failConnection(generation)
    override fun onCharacteristicChanged(data: ByteArray) {
        if (generation == service.connectionGeneration) callback.onCharacteristicChanged(data)
    }
}
