/*
 * Reduces each Preferences snapshot to one Boolean that says whether privacy consent is in effect.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrivacyConsentGivenCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Consent only counts when it was accepted for consent version 2
        val accepted = value[DevicePreferences.PreferencesKeys.PRIVACY_CONSENT_ACCEPTED] == true &&
                value[DevicePreferences.PreferencesKeys.PRIVACY_CONSENT_VERSION] == 2
        // For example, accepted true with version 1, or with no version stored, emits false, and
        // accepted missing with version 2 also emits false.
        collector.emit(accepted)
    }
}
