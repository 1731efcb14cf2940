/*
 * When run, tells the manager's current upgrade flow that the reboot delay has elapsed, if a flow
 * exists.
 */
package com.telvovex.app.data.ota

internal class RebootDelayAction(
    private val manager: OtaUpgradeManager
) : () -> Unit {
    override fun invoke() {
        manager.upgradeFlow?.onRebootDelayElapsed()
    }
}
