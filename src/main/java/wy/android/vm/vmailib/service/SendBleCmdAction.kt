/*
 * Writes the byte array held in the shared reference to the UUID_SERVICE / UUID_FFF1
 * characteristic through BleManager. Results are only logged by BleCmdWriteCallback.
 */
package wy.android.vm.vmailib.service

import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice

import kotlin.jvm.internal.Ref

class SendBleCmdAction(
    private val device: BleDevice,
    private val service: AIMeetService,
    private val sendData: Ref.ObjectRef<ByteArray>
) {

    operator fun invoke() {
        // sendData.element is read at call time. The false argument is FastBle's split flag, so
        // the data is not split into packets.
        BleManager.getInstance().write(
            device,
            service.UUID_SERVICE,
            service.UUID_FFF1,
            sendData.element,
            false,
            BleCmdWriteCallback()
        )
    }
}
