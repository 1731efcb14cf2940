/*
 * Sets up the JPush SDK and reports this device's registration ID to the backend.
 * initializeAndRegister holds a mutex while it initializes the SDK on first use, resumes push,
 * polls for an ID and sends any non-blank ID to registerPushDevice. stopPush shares the
 * initialized flag and does nothing until initialization has happened.
 */
package com.telvovex.app.push

import android.content.Context
import android.util.Log
import cn.jpush.android.api.JPushInterface
import com.telvovex.app.data.backend.BackendApiClient
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class PushCoordinator @Inject constructor(
    @ApplicationContext private val context: Context,
    private val backendApiClient: BackendApiClient,
) {
    @Volatile
    private var initialized = false
    private val mutex = Mutex()

    suspend fun initializeAndRegister() {
        if (JPUSH_APP_KEY.isBlank()) {
            return
        }
        // The lock makes concurrent callers run one at a time, so init runs at most once and two
        // calls never poll and register together.
        mutex.withLock {
            if (!initialized) {
                JPushInterface.setDebugMode(false)
                JPushInterface.init(context)
                initialized = true
            }
            JPushInterface.resumePush(context)
            val registrationId = awaitRegistrationId()
            // A blank ID returns without reaching the backend; the next call polls again.
            if (registrationId.isBlank()) {
                Log.w(TAG, "JPush registration ID is not ready")
                return
            }
            backendApiClient.registerPushDevice(registrationId)
        }
    }

    fun stopPush() {
        if (!initialized) return
        JPushInterface.stopPush(context)
    }

    // Polls JPush for a registration ID, returning "" if none appears in time.
    private suspend fun awaitRegistrationId(): String {
        // At most 20 reads, waiting 500 ms after each miss, so about 10 seconds pass before "" is
        // returned.
        repeat(20) {
            JPushInterface.getRegistrationID(context)
                ?.takeIf(String::isNotBlank)
                ?.let { return it }
            delay(500)
        }
        return ""
    }

    companion object {
        private const val TAG = "PushCoordinator"

        // Empty app key: push registration is skipped.
        private const val JPUSH_APP_KEY = ""
    }
}
