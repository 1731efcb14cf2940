/*
 * Checks that the language stored with AppLanguageManager.set is the one get returns and the one
 * UiTranslator.translate applies. With English stored, the Chinese line comes back as its English
 * text; with simplified Chinese stored, the same line passes through unchanged. Both set calls use
 * one Robolectric application context, so the second replaces the first.
 */
package com.telvovex.app.presentation.localization

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppLanguageManagerTest {
    @Test
    fun storedLanguageDecidesWhatUiTranslatorShows() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val line = "2. 位置权限：仅 Android 11 及以下系统进行蓝牙设备搜索所需。"

        AppLanguageManager.set(context, AppLanguage.ENGLISH)
        assertEquals(AppLanguage.ENGLISH, AppLanguageManager.get(context))
        assertEquals("2. Location: Required only for Bluetooth discovery on Android 11 and earlier.",
            UiTranslator.translate(context, line))

        AppLanguageManager.set(context, AppLanguage.SIMPLIFIED_CHINESE)
        assertEquals(line, UiTranslator.translate(context, line))
    }
}
