/*
 * Registers the notification channel for transcription results at default importance, under a
 * fixed channel id.
 */
package com.telvovex.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object PushNotificationChannels {
    /**
     * Notifications built with this id land in this channel.
     */
    const val TRANSCRIPTION_RESULT = "transcription_result"

    fun create(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            TRANSCRIPTION_RESULT,
            "转写结果",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "录音转写完成或失败通知"
        }
        // If the system returns no NotificationManager, no channel is created.
        manager?.createNotificationChannel(channel)
    }
}
