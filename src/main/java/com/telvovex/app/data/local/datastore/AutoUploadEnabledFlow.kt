/*
 * Adapts a preferences flow into a boolean flow without flow operators: each collect call wraps
 * the caller's collector and forwards one value per upstream emission.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps preferences to the auto-upload setting, true when unset. */
class AutoUploadEnabledFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection gets a fresh Collector, so concurrent collectors share no state, and
        // upstream exceptions and cancellation reach the caller unchanged.
        upstream.collect(Collector(collector))
    }

    class Collector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // A stored false stays false; only a missing key yields true.
            downstream.emit(value[DevicePreferences.PreferencesKeys.AUTO_UPLOAD_ENABLED] ?: true)
        }
    }
}
