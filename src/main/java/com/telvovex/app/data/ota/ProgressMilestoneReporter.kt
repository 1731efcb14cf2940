/*
 * Appends one report context for each 25-step milestone crossed to the shared list, and returns
 * the last one.
 */
package com.telvovex.app.data.ota

internal class ProgressMilestoneReporter(
    private val progress: Int,
    private val list: MutableList<OtaUpgradeManager.OtaReportContext>
) : (OtaFirmware, OtaUpgradeManager.OtaReportContext) -> OtaUpgradeManager.OtaReportContext {
    override fun invoke(
        firmware: OtaFirmware,
        context: OtaUpgradeManager.OtaReportContext
    ): OtaUpgradeManager.OtaReportContext {
        var updated = context
        // One report for every 25% step passed since the last reported one.
        for (nextProgress in ((context.lastReportedProgress / 25) + 1) * 25..progress step 25) {
            updated = updated.copy(lastReportedProgress = nextProgress)
            list += updated
        }
        return updated
    }
}
