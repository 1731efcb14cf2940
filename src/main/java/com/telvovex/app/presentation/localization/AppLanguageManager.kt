package com.telvovex.app.presentation.localization

import android.content.Context
import android.content.res.Resources

/**
 * Stores the chosen app language in SharedPreferences, which are cached in memory after the first
 * read, so the calls made during composition stay cheap. A change shows after the caller
 * recreates the activity.
 */
object AppLanguageManager {
    private const val PREFS_NAME = "app_language"
    private const val KEY_LANGUAGE = "language"

    /** The stored choice; SYSTEM when nothing (or an unknown name) is stored. */
    fun get(context: Context): AppLanguage {
        val name = prefs(context).getString(KEY_LANGUAGE, null)
        return AppLanguage.entries.firstOrNull { it.name == name } ?: AppLanguage.SYSTEM
    }

    /** Persists the choice; the caller recreates the activity so every screen picks it up. */
    fun set(context: Context, language: AppLanguage) {
        prefs(context).edit().putString(KEY_LANGUAGE, language.name).apply()
    }

    /**
     * True when the UI should show English: the user chose English, or follows a system whose
     * language is English. Any other system language keeps the Chinese source strings.
     */
    fun isEnglish(context: Context): Boolean = when (get(context)) {
        AppLanguage.ENGLISH -> true
        AppLanguage.SIMPLIFIED_CHINESE -> false
        AppLanguage.SYSTEM -> Resources.getSystem().configuration.locales[0].language == "en"
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
