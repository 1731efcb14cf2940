/*
 * Maps each preferences snapshot to the device's discharge-disabled Boolean and forwards it.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

/**
 * 设备级放电禁用标志的收集转换器
 */
internal class DischargeDisabledFlowCollector<T>(
    private val collector: FlowCollector<Boolean>,
    private val deviceKey: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // Uses the same key format that deviceDischargeDisabledSetter writes, e.g. deviceKey A1
        // gives discharge_disabled_A1.
        val key = booleanPreferencesKey("discharge_disabled_$deviceKey")
        // An unset key emits false.
        collector.emit(preferences[key] ?: false)
    }
}
