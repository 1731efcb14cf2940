/*
 * Turns a Preferences flow into a Boolean flow of the permissions-requested flag, emitting once
 * per upstream snapshot.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HasRequestedDevicePermissionsFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Upstream collection runs inside the caller's coroutine and lasts as long as it does.
        upstream.collect(HasRequestedDevicePermissionsCollector(collector))
    }
}
