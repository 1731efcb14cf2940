package com.telvovex.app.data.repository

import kotlinx.coroutines.CancellableContinuation
import wy.android.vm.vmailib.service.CommandManager
import kotlin.coroutines.resume

/**
 * Resumes true on success or absent data; only a failure carrying data gives false.
 */
class DeviceBindCallback(private val cont: CancellableContinuation<Boolean>) : CommandManager.CommandCallback {
    override fun onResult(success: Boolean, data: Any?, errorMsg: String?) {
        // A failure without data is still treated as bound
        if (cont.isActive) cont.resume(success || data == null)
    }
}
