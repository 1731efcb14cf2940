package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * 增益级别的函数设置器
 */
internal fun gainLevelSetter(level: Int): suspend (MutablePreferences) -> Unit = { preferences -> preferences[DevicePreferences.PreferencesKeys.GAIN_LEVEL] = level }
