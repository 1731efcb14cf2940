/*
 * Sends the suspending error callback a connection-failure message containing the retry counter's
 * current value and the last error text.
 */
package wy.android.vm.vmailib.model

import kotlin.jvm.internal.Ref

suspend fun ConnectFailureReport(
    error: suspend (String) -> Unit,
    retryCount: Ref.IntRef,
    lastErrorMessage: Ref.ObjectRef<String?>
) {
    error("连接失败(${retryCount.element}次重试): ${lastErrorMessage.element}")
}
