/*
 * On cancellation, drops the recorder manager's pending callback for command 80; the throwable is
 * ignored.
 */
package com.telvovex.app.data.repository

import wy.android.vm.vmailib.service.recorderManager

internal object SendDeviceBindCancel : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        recorderManager.cancelCommandCallback(80)
    }
}
