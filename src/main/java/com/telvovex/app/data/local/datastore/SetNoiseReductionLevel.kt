/*
 * Edit step that stores the given noise reduction level as is; no range check happens at this
 * point.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class SetNoiseReductionLevel(private val level: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) { preferences[DevicePreferences.PreferencesKeys.NOISE_REDUCTION_LEVEL] = level }
}
