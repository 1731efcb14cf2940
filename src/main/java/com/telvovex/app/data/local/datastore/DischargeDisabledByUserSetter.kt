package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * 用户放电禁用标志的函数设置器
 */
internal fun dischargeDisabledByUserSetter(disabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences -> preferences[DevicePreferences.PreferencesKeys.DISCHARGE_DISABLED_BY_USER] = disabled }
