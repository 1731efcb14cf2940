/*
 * Edit step that writes the consent flag and the consent version in the same edit, so both keys
 * change together.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class SetPrivacyConsentAccepted(private val accepted: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[DevicePreferences.PreferencesKeys.PRIVACY_CONSENT_ACCEPTED] = accepted
        // Accepting records policy version 2; declining resets it to 0
        preferences[DevicePreferences.PreferencesKeys.PRIVACY_CONSENT_VERSION] =
            if (accepted) 2 else 0
    }
}
