/*
 * Persists device, consent, login and playback settings in a single Preferences DataStore file and
 * exposes each one as a Flow with a fallback default. Readers map the whole store's data stream to
 * one key, so they emit again after any write to the store, and the mapped value can repeat.
 * Writers are suspend functions that each run one edit transaction. The two mark…IfNeeded methods
 * read and set a flag inside the same transaction, which makes them one-time test-and-set
 * operations.
 */
package com.telvovex.app.data.local.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 设备偏好设置的 DataStore（文件 device_preferences）。The delegate keeps one instance per process,
 * as DataStore allows only one active instance per file.
 */
private val Context.devicePreferencesDataStore: DataStore<Preferences> by preferencesDataStore(name = "device_preferences")

/** The store every DevicePreferences member reads and writes. */
internal fun Context.getDataStore(): DataStore<Preferences> = devicePreferencesDataStore

/**
 * DataStore 偏好设置管理
 * - 首次启动状态
 * - 最后连接的设备信息
 * - 应用设置（自动下载、回放速度、降噪等级等）
 */
@Singleton
class DevicePreferences @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Consent is only reported as accepted while the stored version equals this constant. Raising
     * it makes every earlier acceptance read as false until setPrivacyConsentAccepted(true) is
     * called again.
     */
    companion object {
        const val CURRENT_PRIVACY_CONSENT_VERSION = 2
    }

    /**
     * These strings are the identifiers stored on disk. Renaming one leaves the old value behind,
     * and the new key reads as its default.
     */
    internal object PreferencesKeys {
        val IS_FIRST_LAUNCH = booleanPreferencesKey("is_first_launch")
        val HAS_REQUESTED_DEVICE_PERMISSIONS =
            booleanPreferencesKey("has_requested_device_permissions")
        val HAS_REQUESTED_NOTIFICATION_PERMISSION =
            booleanPreferencesKey("has_requested_notification_permission")
        val PRIVACY_CONSENT_ACCEPTED =
            booleanPreferencesKey("privacy_consent_accepted")
        val PRIVACY_CONSENT_VERSION =
            intPreferencesKey("privacy_consent_version")
        val LAST_CONNECTED_DEVICE_NAME =
            stringPreferencesKey("last_connected_device_name")
        val LAST_CONNECTED_DEVICE_MAC =
            stringPreferencesKey("last_connected_device_mac")
        val AUTO_DOWNLOAD_ENABLED = booleanPreferencesKey("auto_download_enabled")
        val PLAYBACK_SPEED = floatPreferencesKey("playback_speed")
        val NOISE_REDUCTION_LEVEL = intPreferencesKey("noise_reduction_level")
        val GAIN_LEVEL = intPreferencesKey("gain_level")
        val AUTO_UPLOAD_ENABLED = booleanPreferencesKey("auto_upload_enabled")
        val MOBILE_NETWORK_UPLOAD_ENABLED =
            booleanPreferencesKey("mobile_network_upload_enabled")
        val LAST_LOGIN_EMAIL = stringPreferencesKey("last_login_email")
        val LAST_LOGIN_PHONE = stringPreferencesKey("last_login_phone")
        val IS_REMEMBER_PASSWORD = booleanPreferencesKey("is_remember_password")
        val DEMO_RECORDING_SEEDED = booleanPreferencesKey("demo_recording_seeded")
        /**
         * This global flag is a separate entry from the per-device keys that
         * dischargeDisabledByUser(deviceKey) builds. Writing one never changes the other.
         */
        val DISCHARGE_DISABLED_BY_USER =
            booleanPreferencesKey("discharge_disabled_by_user")
    }

    /**
     * The flag defaults to true when absent, so a fresh install reads as a first launch until
     * setFirstLaunch(false) is written.
     */
    val isFirstLaunch: Flow<Boolean> = context.getDataStore().data.map { it[PreferencesKeys.IS_FIRST_LAUNCH] ?: true }
    val hasRequestedDevicePermissions: Flow<Boolean> = context.getDataStore().data.map { it[PreferencesKeys.HAS_REQUESTED_DEVICE_PERMISSIONS] ?: false }
    /**
     * Both stored values must agree. For example, accepted = true with a stored version of 1
     * yields false, and accepted = true with no version stored compares 0 with 2 and also yields
     * false.
     */
    val privacyConsentAccepted: Flow<Boolean> = context.getDataStore().data.map { prefs ->
        (prefs[PreferencesKeys.PRIVACY_CONSENT_ACCEPTED] ?: false) &&
            (prefs[PreferencesKeys.PRIVACY_CONSENT_VERSION] ?: 0) == CURRENT_PRIVACY_CONSENT_VERSION
    }
    /**
     * These stay null until setLastConnectedDevice has run once.
     */
    val lastConnectedDeviceName: Flow<String?> = context.getDataStore().data.map { it[PreferencesKeys.LAST_CONNECTED_DEVICE_NAME] }
    val lastConnectedDeviceMac: Flow<String?> = context.getDataStore().data.map { it[PreferencesKeys.LAST_CONNECTED_DEVICE_MAC] }
    val autoDownloadEnabled: Flow<Boolean> = context.getDataStore().data.map { it[PreferencesKeys.AUTO_DOWNLOAD_ENABLED] ?: true }
    /**
     * The setters below store any value as given, so callers must keep speeds and levels in range.
     * When nothing is stored, the speed reads as 1.0f and both levels read as 1.
     */
    val playbackSpeed: Flow<Float> = context.getDataStore().data.map { it[PreferencesKeys.PLAYBACK_SPEED] ?: 1.0f }
    val noiseReductionLevel: Flow<Int> = context.getDataStore().data.map { it[PreferencesKeys.NOISE_REDUCTION_LEVEL] ?: 1 }
    val gainLevel: Flow<Int> = context.getDataStore().data.map { it[PreferencesKeys.GAIN_LEVEL] ?: 1 }
    val autoUploadEnabled: Flow<Boolean> = context.getDataStore().data.map { it[PreferencesKeys.AUTO_UPLOAD_ENABLED] ?: false }
    val mobileNetworkUploadEnabled: Flow<Boolean> =
        context.getDataStore().data.map { it[PreferencesKeys.MOBILE_NETWORK_UPLOAD_ENABLED] ?: false }
    val lastLoginEmail: Flow<String?> = context.getDataStore().data.map { it[PreferencesKeys.LAST_LOGIN_EMAIL] }
    val lastLoginPhone: Flow<String?> = context.getDataStore().data.map { it[PreferencesKeys.LAST_LOGIN_PHONE] }
    val isRememberPassword: Flow<Boolean> = context.getDataStore().data.map { it[PreferencesKeys.IS_REMEMBER_PASSWORD] ?: false }
    val demoRecordingSeeded: Flow<Boolean> = context.getDataStore().data.map {
        it[PreferencesKeys.DEMO_RECORDING_SEEDED] ?: false
    }
    val dischargeDisabledByUser: Flow<Boolean> = context.getDataStore().data.map {
        it[PreferencesKeys.DISCHARGE_DISABLED_BY_USER] ?: false
    }

    /**
     * 观察指定 deviceKey 的放电开关是否被用户关闭，每台设备使用独立的键。
     */
    fun dischargeDisabledByUser(deviceKey: String): Flow<Boolean> = context.getDataStore().data.map {
        // A blank deviceKey, such as "" or "  ", becomes "discharge_disabled_by_user_unknown", so
        // every blank key shares one entry. This key expression must stay identical to the one in
        // setDischargeDisabledByUser(deviceKey, …), or reads and writes will hit different
        // entries.
        it[androidx.datastore.preferences.core.booleanPreferencesKey(
            "discharge_disabled_by_user_${deviceKey.ifBlank { "unknown" }}"
        )] ?: false
    }

    /** 更新指定 deviceKey 的放电显示开关。 */
    suspend fun setDischargeDisabledByUser(deviceKey: String, disabled: Boolean) {
        // A non-blank key is used verbatim as the suffix. A key "A1" writes
        // "discharge_disabled_by_user_A1".
        context.getDataStore().edit { prefs ->
            prefs[androidx.datastore.preferences.core.booleanPreferencesKey(
                "discharge_disabled_by_user_${deviceKey.ifBlank { "unknown" }}"
            )] = disabled
        }
    }

    suspend fun setFirstLaunch(isFirst: Boolean) {
        context.getDataStore().edit { prefs ->
            prefs[PreferencesKeys.IS_FIRST_LAUNCH] = isFirst
        }
    }

    suspend fun setHasRequestedDevicePermissions(hasRequested: Boolean) {
        context.getDataStore().edit { it[PreferencesKeys.HAS_REQUESTED_DEVICE_PERMISSIONS] = hasRequested }
    }

    suspend fun setPrivacyConsentAccepted(accepted: Boolean) {
        context.getDataStore().edit { prefs ->
            prefs[PreferencesKeys.PRIVACY_CONSENT_ACCEPTED] = accepted
            // Accepting records the current version in the same transaction, so the
            // privacyConsentAccepted check passes right away.
            if (accepted) {
                prefs[PreferencesKeys.PRIVACY_CONSENT_VERSION] = CURRENT_PRIVACY_CONSENT_VERSION
            } else {
                // Declining removes the version, so a later read falls back to 0 and cannot match.
                prefs.remove(PreferencesKeys.PRIVACY_CONSENT_VERSION)
            }
        }
    }

    /**
     * Returns true only when the flag was unset before this call. Every later call returns false.
     * Because DataStore serialises edits, two concurrent callers cannot both get true.
     */
    suspend fun markNotificationPermissionRequestedIfNeeded(): Boolean {
        var shouldRequest = false
        // The check and the write happen inside one edit so that no other write can land between
        // them. If the edit throws, the exception propagates and the flag is not stored.
        context.getDataStore().edit { prefs ->
            if (!(prefs[PreferencesKeys.HAS_REQUESTED_NOTIFICATION_PERMISSION] ?: false)) {
                prefs[PreferencesKeys.HAS_REQUESTED_NOTIFICATION_PERMISSION] = true
                shouldRequest = true
            }
        }
        return shouldRequest
    }

    /**
     * This follows the same test-and-set pattern as markNotificationPermissionRequestedIfNeeded.
     * Only the first successful call returns true, so the caller seeds the demo recording once.
     */
    suspend fun markDemoRecordingSeededIfNeeded(): Boolean {
        var shouldSeed = false
        context.getDataStore().edit { prefs ->
            if (!(prefs[PreferencesKeys.DEMO_RECORDING_SEEDED] ?: false)) {
                prefs[PreferencesKeys.DEMO_RECORDING_SEEDED] = true
                shouldSeed = true
            }
        }
        return shouldSeed
    }

    suspend fun setLastConnectedDevice(name: String, mac: String) {
        // Name and MAC are written in one transaction, so a stored snapshot never pairs one
        // device's name with another device's MAC. The two reader flows are still collected
        // separately.
        context.getDataStore().edit { prefs ->
            prefs[PreferencesKeys.LAST_CONNECTED_DEVICE_NAME] = name
            prefs[PreferencesKeys.LAST_CONNECTED_DEVICE_MAC] = mac
        }
    }

    suspend fun setAutoDownloadEnabled(enabled: Boolean) {
        context.getDataStore().edit { it[PreferencesKeys.AUTO_DOWNLOAD_ENABLED] = enabled }
    }

    suspend fun setPlaybackSpeed(speed: Float) {
        context.getDataStore().edit { it[PreferencesKeys.PLAYBACK_SPEED] = speed }
    }

    suspend fun setNoiseReductionLevel(level: Int) {
        context.getDataStore().edit { it[PreferencesKeys.NOISE_REDUCTION_LEVEL] = level }
    }

    suspend fun setGainLevel(level: Int) {
        context.getDataStore().edit { it[PreferencesKeys.GAIN_LEVEL] = level }
    }

    suspend fun setAutoUploadEnabled(enabled: Boolean) {
        context.getDataStore().edit { it[PreferencesKeys.AUTO_UPLOAD_ENABLED] = enabled }
    }

    suspend fun setMobileNetworkUploadEnabled(enabled: Boolean) {
        context.getDataStore().edit { it[PreferencesKeys.MOBILE_NETWORK_UPLOAD_ENABLED] = enabled }
    }

    /**
     * The email and phone are kept as separate keys. Setting one leaves the other unchanged.
     */
    suspend fun setLastLoginEmail(email: String) {
        context.getDataStore().edit { it[PreferencesKeys.LAST_LOGIN_EMAIL] = email }
    }

    suspend fun setLastLoginPhone(phone: String) {
        context.getDataStore().edit { it[PreferencesKeys.LAST_LOGIN_PHONE] = phone }
    }

    suspend fun setRememberPassword(enabled: Boolean) {
        context.getDataStore().edit { it[PreferencesKeys.IS_REMEMBER_PASSWORD] = enabled }
    }

    /**
     * This writes only the global key. Per-device values set through
     * setDischargeDisabledByUser(deviceKey, …) are unaffected.
     */
    suspend fun setDischargeDisabledByUser(disabled: Boolean) {
        context.getDataStore().edit { it[PreferencesKeys.DISCHARGE_DISABLED_BY_USER] = disabled }
    }
}
