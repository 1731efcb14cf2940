package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * 自动下载是否开启的函数设置器
 */
internal fun autoDownloadSetter(enabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences -> preferences[DevicePreferences.PreferencesKeys.AUTO_DOWNLOAD_ENABLED] = enabled }
