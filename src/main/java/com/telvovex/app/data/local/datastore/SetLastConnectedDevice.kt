/*
 * Edit step that records the last connected device's name, and its MAC only when one is given.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class SetLastConnectedDevice(private val name: String, private val mac: String?) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[DevicePreferences.PreferencesKeys.LAST_CONNECTED_DEVICE_NAME] = name
        // A null MAC leaves any stored MAC untouched, so that MAC may belong to an earlier device.
        mac?.let { preferences[DevicePreferences.PreferencesKeys.LAST_CONNECTED_DEVICE_MAC] = it }
    }
}
