/*
 * Keeps one email and password pair in encrypted SharedPreferences, which are opened lazily on
 * first use with a Keystore-backed master key. Each suspend method switches to Dispatchers.IO
 * before touching the store, so the first call, which builds the key and the preferences file,
 * also runs off the main thread. Saving and clearing change both keys in one editor.
 */
package com.telvovex.app.data.local.security

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 加密凭据存储
 * 使用 Android Keystore 保护敏感信息（邮箱、密码）
 * 安全意义：敏感信息不以明文形式持久化存储
 */
@Singleton
class CredentialStore @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val PREFS_NAME = "recorder_card_credentials"
        private const val KEY_EMAIL = "email"
        private const val KEY_PASSWORD = "password"
    }

    /** 延迟初始化，首次访问时才创建 */
    private val encryptedPrefs: SharedPreferences by lazy {
        // The master key uses the AES256_GCM scheme, the scheme EncryptedSharedPreferences expects
        // for its master key.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Key names use deterministic AES256_SIV, so the same name always maps to the same stored
        // entry, while values use AES256_GCM.
        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * 保存凭据到加密存储
     * @param email 邮箱
     * @param password 密码
     */
    suspend fun saveCredentials(email: String, password: String) = withContext(Dispatchers.IO) {
        // Both puts share one editor, so the pair changes together; apply() writes to disk in the
        // background, but later reads on this instance see the new values at once.
        encryptedPrefs.edit()
            .putString(KEY_EMAIL, email)
            .putString(KEY_PASSWORD, password)
            .apply()
    }

    /**
     * 从加密存储读取凭据
     * @return 保存的凭据，如果不存在则返回 null
     */
    suspend fun loadCredentials(): SavedCredentials? = withContext(Dispatchers.IO) {
        val email = encryptedPrefs.getString(KEY_EMAIL, null)
        val password = encryptedPrefs.getString(KEY_PASSWORD, null)
        // A missing or blank value in either field yields null, so callers never get a partial
        // pair; for example, saving email "  " makes the load return null.
        if (email.isNullOrBlank() || password.isNullOrBlank()) {
            null
        } else {
            SavedCredentials(email, password)
        }
    }

    /**
     * 清除已存储的凭据
     */
    suspend fun clearCredentials() = withContext(Dispatchers.IO) {
        // After this, loadCredentials returns null until saveCredentials runs again.
        encryptedPrefs.edit()
            .remove(KEY_EMAIL)
            .remove(KEY_PASSWORD)
            .apply()
    }
}
