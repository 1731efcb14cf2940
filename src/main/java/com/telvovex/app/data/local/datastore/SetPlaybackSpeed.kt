/*
 * Edit step that stores the given playback speed unchanged, with no clamping, when run as a
 * DataStore edit transform.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class SetPlaybackSpeed(private val speed: Float) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) { preferences[DevicePreferences.PreferencesKeys.PLAYBACK_SPEED] = speed }
}
