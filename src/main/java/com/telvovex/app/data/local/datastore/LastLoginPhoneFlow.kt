/*
 * Exposes the stored phone value as a nullable string flow; collect hands the caller's collector
 * to a new Collector that reads one key from each snapshot.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps preferences to the last login phone, null when unset. */
class LastLoginPhoneFlow(
    private val upstream: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Collection suspends for as long as upstream runs, and its errors or cancellation
        // propagate to the caller.
        upstream.collect(Collector(collector))
    }

    class Collector(private val downstream: FlowCollector<String?>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // A missing key emits null, not a placeholder, so collectors must handle null.
            downstream.emit(value[DevicePreferences.PreferencesKeys.LAST_LOGIN_PHONE])
        }
    }
}
