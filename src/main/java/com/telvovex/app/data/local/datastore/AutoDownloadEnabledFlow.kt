/*
 * Wraps a Preferences flow so that collecting it yields the auto-download flag once for each
 * upstream snapshot.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoDownloadEnabledFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect gets a new wrapper, and nothing is cached between collections.
        upstream.collect(AutoDownloadEnabledCollector(collector))
    }
}
