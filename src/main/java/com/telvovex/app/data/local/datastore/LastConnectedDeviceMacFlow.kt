/*
 * Turns a Preferences flow into a nullable String flow of the last connected device MAC.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastConnectedDeviceMacFlow(
    private val upstream: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every upstream snapshot produces an emission, even when the MAC is unchanged.
        upstream.collect(LastConnectedDeviceMacCollector(collector))
    }
}
