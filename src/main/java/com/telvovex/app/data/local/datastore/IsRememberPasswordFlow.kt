/*
 * Wraps the collector passed to collect, so each preferences emission becomes one boolean
 * downstream and nothing is cached between collections.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps preferences to the remember-password setting, false when unset. */
class IsRememberPasswordFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(Collector(collector))
    }

    class Collector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // The elvis default covers only a missing key; a stored value passes through
            // unchanged, and equal values are emitted again rather than filtered.
            downstream.emit(value[DevicePreferences.PreferencesKeys.IS_REMEMBER_PASSWORD] ?: false)
        }
    }
}
