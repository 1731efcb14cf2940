/*
 * Does the same write as SendBleCmdAction, but to UUID_SERVICE_RECORD / UUID_FFE1_RECORD, logging
 * through BleRecordWriteCallback. The array is read from sendData when invoked, not when
 * constructed.
 */
package wy.android.vm.vmailib.service

import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice

import kotlin.jvm.internal.Ref

class SendRecordCmdAction(
    private val device: BleDevice,
    private val service: AIMeetService,
    private val sendData: Ref.ObjectRef<ByteArray>
) {

    operator fun invoke() {
        BleManager.getInstance().write(
            device,
            service.UUID_SERVICE_RECORD,
            service.UUID_FFE1_RECORD,
            sendData.element,
            false,
            BleRecordWriteCallback()
        )
    }
}
