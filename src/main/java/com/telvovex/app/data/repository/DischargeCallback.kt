/*
 * Maps a command result to a DischargeResult and resumes the waiting coroutine only while it is
 * still active.
 */
package com.telvovex.app.data.repository

import com.telvovex.app.domain.repository.DischargeResult
import kotlinx.coroutines.CancellableContinuation
import wy.android.vm.vmailib.service.CommandManager
import kotlin.coroutines.resume

class DischargeCallback(private val cont: CancellableContinuation<DischargeResult>) : CommandManager.CommandCallback {
    override fun onResult(success: Boolean, data: Any?, errorMsg: String?) {
        if (cont.isActive) cont.resume(when {
            // A connection reset is checked first, so it wins even when success is true.
            data == CommandManager.ConnectionReset -> DischargeResult.NOT_CONNECTED
            success -> DischargeResult.SUCCESS
            // A failure without data means timeout; any other failure is a device error.
            data == null -> DischargeResult.TIMEOUT
            else -> DischargeResult.DEVICE_ERROR
        })
    }
}
