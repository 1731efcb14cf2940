/*
 * Looks up the saved language from AppLanguageManager each time it composes and shows a fixed
 * label for it. Because the when is an expression with no else branch, a new AppLanguage case will
 * not compile until a label is added here.
 */
package com.telvovex.app.presentation.screens.account

import android.content.Context

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.components.SettingsValueTrailing
import com.telvovex.app.presentation.localization.AppLanguage
import com.telvovex.app.presentation.localization.AppLanguageManager

/** Trailing label showing the currently selected app language. */
@Composable
internal fun LanguageValueContent(
    context: Context,
) {
    val lang = AppLanguageManager.get(context)
    val label =
        when (lang) {
            AppLanguage.SYSTEM -> "跟随系统"
            AppLanguage.SIMPLIFIED_CHINESE -> "简体中文"
            AppLanguage.ENGLISH -> "English"
        }
    SettingsValueTrailing(label)
}
