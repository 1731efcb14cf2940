package com.telvovex.app.data.repository

import wy.android.vm.vmailib.service.recorderManager

/**
 * Cancellation handler for the hardware version query; the exception is ignored.
 */
internal object QueryHardwareVersionCancel : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        // Drops the pending callback for command 23 (hardware version query)
        recorderManager.cancelCommandCallback(23)
    }
}
