/*
 * Turns a Preferences flow into a nullable String flow of the last connected device name.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastConnectedDeviceNameFlow(
    private val upstream: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every upstream snapshot produces an emission, even when the name is unchanged.
        upstream.collect(LastConnectedDeviceNameCollector(collector))
    }
}
