/*
 * Runs the firmware upload in the service's coroutine scope, so the caller returns without
 * suspending.
 */
package wy.android.vm.vmailib.service

import kotlinx.coroutines.launch

internal class FirmwareUploadLauncher(
    private val service: AIMeetService,
    private val firmwarePath: String,
) {
    fun execute() {
        service.serviceScope.launch {
            FirmwareUploadCoroutine(service, firmwarePath).execute()
        }
    }
}
