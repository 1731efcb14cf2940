/*
 * Reports whether Bluetooth LE is connected by casting the held receiver to RecorderManager on
 * each call.
 */
package com.telvovex.app.data.ota

import wy.android.vm.vmailib.service.RecorderManager

internal class IsBleConnectedReference(private val receiver: Any) :
    () -> Boolean {
    override fun invoke(): Boolean = (receiver as RecorderManager).isBleConnected()
}
