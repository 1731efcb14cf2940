/*
 * Edit step that stores whether the remember-password option is on, overwriting any earlier value
 * in the store.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class SetRememberPassword(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) { preferences[DevicePreferences.PreferencesKeys.IS_REMEMBER_PASSWORD] = enabled }
}
