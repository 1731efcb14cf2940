/*
 * Names the preflight states: idle, waiting for battery level, waiting for file sync status, then
 * ready or blocked.
 */
package com.telvovex.app.data.ota

enum class OtaPreflightStage {
    IDLE,
    WAITING_FOR_BATTERY_LEVEL,
    WAITING_FOR_FILE_SYNC_STATUS,
    READY,
    BLOCKED,
}
