/*
 * Turns a Preferences flow into a Boolean flow that reports whether privacy consent is in effect.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrivacyConsentGivenFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect gets a new wrapper, and upstream runs in the caller's coroutine.
        upstream.collect(PrivacyConsentGivenCollector(collector))
    }
}
