package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * 自动上传是否开启的函数设置器
 */
internal fun autoUploadSetter(enabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences -> preferences[DevicePreferences.PreferencesKeys.AUTO_UPLOAD_ENABLED] = enabled }
