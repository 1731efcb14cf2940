/*
 * Edit step that stores the given flag under the requested-device-permissions key, shaped to be
 * passed as a DataStore edit transform.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class SetHasRequestedDevicePermissions(private val hasRequested: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) { preferences[DevicePreferences.PreferencesKeys.HAS_REQUESTED_DEVICE_PERMISSIONS] = hasRequested }
}
