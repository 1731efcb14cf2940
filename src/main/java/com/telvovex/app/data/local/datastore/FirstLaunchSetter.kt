package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * 首次启动标志的函数设置器
 */
internal fun firstLaunchSetter(isFirst: Boolean): suspend (MutablePreferences) -> Unit = { preferences -> preferences[DevicePreferences.PreferencesKeys.IS_FIRST_LAUNCH] = isFirst }
