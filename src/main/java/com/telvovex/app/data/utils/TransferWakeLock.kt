/*
 * Holds at most one partial wake lock, which keeps the CPU running while the screen may be off.
 * acquire and release are synchronized.
 */
package com.telvovex.app.data.utils

import android.content.Context
import android.os.PowerManager
import android.util.Log

class TransferWakeLock(private val powerManager: PowerManager) {
    private var wakeLock: PowerManager.WakeLock? = null

    @Synchronized
    fun acquire() {
        // A second acquire while the lock is held returns here, so locks never stack.
        if (wakeLock?.isHeld == true) return
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            WAKE_LOCK_TAG
        ).apply { acquire() }
        Log.d(TAG, "WakeLock 已获取")
    }

    @Synchronized
    fun release() {
        if (wakeLock?.isHeld == true) wakeLock?.release()
        // Dropping the reference lets the next acquire create a fresh lock.
        wakeLock = null
        Log.d(TAG, "WakeLock 已释放")
    }

    fun isHeld(): Boolean = wakeLock?.isHeld == true

    companion object {
        private const val TAG = "TransferWakeLock"
        private const val WAKE_LOCK_TAG = "TelvoVex:TransferLock"

        fun fromContext(context: Context): TransferWakeLock {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return TransferWakeLock(pm)
        }
    }
}
