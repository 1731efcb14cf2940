/*
 * Carries one pen's switch states and levels, keyed by its mac, as an Event that hands sender and
 * type to its base class.
 */
package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * Flags left out default to false, and levels default to 0.
 */
class SwitchStatusMessage(
    sender: Any,
    type: VMPenEventType,
    var mac: String,
    var usbEnabled: Boolean = false,
    var lampEnabled: Boolean = false,
    var motorEnabled: Boolean = false,
    var noiseReductionEnabled: Boolean = false,
    var noiseReductionLevel: Int = 0,
    var gainLevel: Int = 0
) : Event<VMPenEventType>(sender, type) {

    override fun toString(): String {
        // Labels are shortened here, so noiseReductionLevel prints as noiseLevel.
        return "SwitchStatusMessage(mac='$mac', usb=$usbEnabled, lamp=$lampEnabled, motor=$motorEnabled, " +
                "noise=$noiseReductionEnabled, noiseLevel=$noiseReductionLevel, gain=$gainLevel)"
    }

}
