package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

/**
 * 设备级放电禁用标志的函数设置器
 */
internal fun deviceDischargeDisabledSetter(deviceKey: String, disabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences -> preferences[booleanPreferencesKey("discharge_disabled_$deviceKey")] = disabled }
