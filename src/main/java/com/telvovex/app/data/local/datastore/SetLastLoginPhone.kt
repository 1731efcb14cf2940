/*
 * Edit step that overwrites the stored last login phone with the given value, shaped as a
 * DataStore edit transform.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class SetLastLoginPhone(private val phone: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) { preferences[DevicePreferences.PreferencesKeys.LAST_LOGIN_PHONE] = phone }
}
