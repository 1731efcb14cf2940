/*
 * Builds a preferences edit that marks the demo recording seeded only once.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

/**
 * 演示录音播种器（仅首次）
 */
internal fun demoRecordingSeeder(shouldSeed: Ref.BooleanRef): suspend (MutablePreferences) -> Unit = { preferences ->
    if (preferences[DevicePreferences.PreferencesKeys.DEMO_RECORDING_SEEDED] != true) {
        preferences[DevicePreferences.PreferencesKeys.DEMO_RECORDING_SEEDED] = true
        // This is only ever set to true; an already-seeded store leaves the caller's value as it
        // was.
        shouldSeed.element = true
    }
}
