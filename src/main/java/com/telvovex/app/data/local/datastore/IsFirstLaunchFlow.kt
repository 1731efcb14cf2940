/*
 * Maps each upstream preferences snapshot to the first-launch flag, emitting one Boolean per
 * snapshot.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IsFirstLaunchFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key reads as true, so an empty store counts as a first launch.
        upstream.collect { preferences -> collector.emit(preferences[DevicePreferences.PreferencesKeys.IS_FIRST_LAUNCH] ?: true) }
    }
}
