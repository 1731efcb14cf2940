/*
 * Turns a Preferences flow into a Boolean flow of the discharge-disabled flag, one value per
 * upstream snapshot.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DischargeDisabledByUserFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A change to any other key emits the same flag again, because nothing filters repeats.
        upstream.collect(DischargeDisabledByUserCollector(collector))
    }
}
