/*
 * Resumes the waiting coroutine with the returned version string, or null when the command failed
 * or the data is not a String.
 */
package com.telvovex.app.data.repository

import kotlinx.coroutines.CancellableContinuation
import wy.android.vm.vmailib.service.CommandManager
import kotlin.coroutines.resume

class HardwareVersionCallback(private val cont: CancellableContinuation<String?>) : CommandManager.CommandCallback {
    override fun onResult(success: Boolean, data: Any?, errorMsg: String?) {
        if (cont.isActive) cont.resume(if (success && data is String) data else null)
    }
}
