/*
 * Edit step that stores whether uploads over the mobile network are enabled, overwriting any
 * earlier value when run as an edit transform.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class SetMobileNetworkUploadEnabled(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) { preferences[DevicePreferences.PreferencesKeys.MOBILE_NETWORK_UPLOAD_ENABLED] = enabled }
}
