/*
 * Reports connection failure to the error callback, quoting model.MAX_RETRY_ATTEMPTS instead of a
 * live retry counter, plus the last error text.
 */
package wy.android.vm.vmailib.model

import kotlin.jvm.internal.Ref

suspend fun ConnectFailureReportWithMax(
    error: suspend (String) -> Unit,
    model: FtpModel,
    lastErrorMessage: Ref.ObjectRef<String?>
) {
    error("连接失败(${model.MAX_RETRY_ATTEMPTS}次重试): ${lastErrorMessage.element}")
}
