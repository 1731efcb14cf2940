/*
 * Counts completion signals in a shared IntRef. On the fourth call it removes the pending timeout
 * runnable from timeoutHandler and reports true, and every later call reports true again.
 */
package wy.android.vm.vmailib.service

import android.os.Handler

import kotlin.jvm.internal.Ref

class CheckCompleteAction(
    private val receivedCount: Ref.IntRef,
    private val ftpRunnable: Ref.ObjectRef<Runnable?>,
    private val onResult: (Boolean) -> Unit,
    private val timeoutHandler: Handler
) {
    fun invoke() {
        receivedCount.element++
        if (receivedCount.element >= 4) {
            ftpRunnable.element?.let { runable ->
                timeoutHandler.removeCallbacks(runable)
            }
            onResult(true)
        }
    }
}
