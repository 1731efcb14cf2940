/*
 * Exposes one device's discharge-disabled flag as a Boolean flow by wrapping each collection of
 * the preferences flow in a per-device converting collector.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 指定设备的放电禁用标志流，将 Preferences 流转换为 Boolean 流
 */
internal class DischargeDisabledFlow(
    private val flow: Flow<Preferences>,
    private val deviceKey: String,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(DischargeDisabledFlowCollector(collector, deviceKey))
    }
}
