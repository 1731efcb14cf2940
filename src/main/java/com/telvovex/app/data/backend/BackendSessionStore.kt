/*
 * Persists a signed-in backend session in a Preferences DataStore and exposes it as a flow.
 * saveAuth writes the tokens, an absolute expiry and the profile in one edit, and saveUserProfile
 * later refreshes only the profile fields. clear removes every key. sessionFlow rebuilds a
 * BackendSession from the stored preferences on each change, and getSession reads one snapshot of
 * it.
 */
package com.telvovex.app.data.backend

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class BackendSessionStore @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Emits null unless both tokens are non-blank and the expiry and user id exist, so a partially
     * written or cleared store reads as signed out; missing profile fields fall back to empty
     * strings and false.
     */
    val sessionFlow: Flow<BackendSession?> = context.backendSessionDataStore.data
        .map { prefs ->
            val accessToken = prefs[KEY_ACCESS_TOKEN]
            val refreshToken = prefs[KEY_REFRESH_TOKEN]
            val expiresAt = prefs[KEY_EXPIRES_AT]
            val userId = prefs[KEY_USER_ID]
            if (accessToken.isNullOrBlank() || refreshToken.isNullOrBlank() || expiresAt == null || userId == null) {
                null
            } else {
                BackendSession(
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    expiresAtMillis = expiresAt,
                    userId = userId,
                    userEmail = prefs[KEY_USER_EMAIL].orEmpty(),
                    nickname = prefs[KEY_USER_NICKNAME].orEmpty(),
                    avatarUrl = prefs[KEY_USER_AVATAR_URL].orEmpty(),
                    phone = prefs[KEY_USER_PHONE].orEmpty(),
                    phoneBound = prefs[KEY_USER_PHONE_BOUND] ?: false
                )
            }
        }

    /**
     * Returns the current stored value once instead of collecting later changes.
     */
    suspend fun getSession(): BackendSession? = sessionFlow.first()

    suspend fun saveAuth(auth: BackendAuthResponse) {
        // expiresIn is treated as seconds and turned into absolute epoch milliseconds on the
        // device clock; for example, expiresIn 3600 gives now plus 3,600,000.
        val expiresAt = System.currentTimeMillis() + auth.expiresIn * 1000L
        // Every field is written in one edit, so collectors never see new tokens paired with the
        // previous user's data.
        context.backendSessionDataStore.edit { prefs ->
            prefs[KEY_ACCESS_TOKEN] = auth.accessToken
            prefs[KEY_REFRESH_TOKEN] = auth.refreshToken
            prefs[KEY_EXPIRES_AT] = expiresAt
            prefs[KEY_USER_ID] = auth.user.id
            prefs[KEY_USER_EMAIL] = auth.user.email.orEmpty()
            prefs[KEY_USER_NICKNAME] = auth.user.nickname.orEmpty()
            prefs[KEY_USER_AVATAR_URL] = auth.user.avatarUrl.orEmpty()
            prefs[KEY_USER_PHONE] = auth.user.phone.orEmpty()
            prefs[KEY_USER_PHONE_BOUND] = auth.user.phoneBound
        }
    }

    suspend fun saveUserProfile(profile: BackendUserProfile) {
        // Tokens and expiry are left untouched here; when no user id is stored or the ids differ,
        // the edit writes nothing.
        context.backendSessionDataStore.edit { prefs ->
            val storedUserId = prefs[KEY_USER_ID]
            // Only update the profile of the user that is currently signed in
            if (storedUserId != null && storedUserId == profile.id) {
                prefs[KEY_USER_EMAIL] = profile.email.orEmpty()
                prefs[KEY_USER_NICKNAME] = profile.nickname.orEmpty()
                prefs[KEY_USER_AVATAR_URL] = profile.avatarUrl.orEmpty()
                prefs[KEY_USER_PHONE] = profile.phone.orEmpty()
                // The phone counts as bound if either the flag is set or a non-blank phone came
                // back, so phoneBound false with phone "123" stores true.
                prefs[KEY_USER_PHONE_BOUND] = profile.phoneBound || !profile.phone.isNullOrBlank()
            }
        }
    }

    suspend fun clear() {
        // Removing the tokens alone would make sessionFlow emit null; the profile keys are removed
        // too so no earlier user's data stays behind.
        context.backendSessionDataStore.edit { prefs ->
            prefs.remove(KEY_ACCESS_TOKEN)
            prefs.remove(KEY_REFRESH_TOKEN)
            prefs.remove(KEY_EXPIRES_AT)
            prefs.remove(KEY_USER_ID)
            prefs.remove(KEY_USER_EMAIL)
            prefs.remove(KEY_USER_NICKNAME)
            prefs.remove(KEY_USER_AVATAR_URL)
            prefs.remove(KEY_USER_PHONE)
            prefs.remove(KEY_USER_PHONE_BOUND)
        }
    }

    companion object {
        private val KEY_ACCESS_TOKEN = stringPreferencesKey("access_token")
        private val KEY_REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        /**
         * Holds absolute epoch milliseconds, not the server's relative lifetime.
         */
        private val KEY_EXPIRES_AT = longPreferencesKey("expires_at")
        private val KEY_USER_ID = longPreferencesKey("user_id")
        private val KEY_USER_EMAIL = stringPreferencesKey("user_email")
        private val KEY_USER_NICKNAME = stringPreferencesKey("user_nickname")
        private val KEY_USER_AVATAR_URL = stringPreferencesKey("user_avatar_url")
        private val KEY_USER_PHONE = stringPreferencesKey("user_phone")
        private val KEY_USER_PHONE_BOUND = booleanPreferencesKey("user_phone_bound")
    }
}
