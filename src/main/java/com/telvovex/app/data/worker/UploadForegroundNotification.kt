/*
 * Runs an upload block while keeping the worker in the foreground with a progress notification.
 * withProgress creates the channel, shows an initial message, and then feeds progress text for one
 * file id into the same notification until the block returns or throws. Each update goes through
 * updateNotification, which rebuilds the notification with a cancel action and passes it to
 * setForeground.
 */
package com.telvovex.app.data.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import com.telvovex.app.data.repository.asrProgressFlow
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.launch

object UploadForegroundNotification {
    private const val CHANNEL = "recording_upload"

    suspend fun <T> withProgress(worker: CoroutineWorker, fileId: Long, block: suspend () -> T): T = coroutineScope {
        val context = worker.applicationContext
        context.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL, "录音上传", NotificationManager.IMPORTANCE_LOW))
        updateNotification(context, worker, "准备上传，网络恢复后继续")
        // UNDISPATCHED runs the collector at once until it first suspends, so it subscribes before
        // block starts. The filter keeps only items whose first equals fileId, and sample shows at
        // most the latest message once per second.
        val progressJob = launch(start = CoroutineStart.UNDISPATCHED) {
            asrProgressFlow.filter { it.first == fileId }.sample(1_000L).collect {
                updateNotification(context, worker, it.second)
            }
        }
        // coroutineScope waits for all children, so without this cancel the collector would keep
        // the scope open after block ends, and also after it fails.
        try { block() } finally { progressJob.cancel() }
    }

    private suspend fun updateNotification(context: Context, worker: CoroutineWorker, message: String) {
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("正在同步录音")
            .setContentText(message)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "取消", WorkManager.getInstance(context).createCancelPendingIntent(worker.id))
            .build()
        // Positive id derived from the work id, with bit 30 always set
        val id = worker.id.hashCode() and 0x3fff_ffff or 0x4000_0000
        // The same id on every call makes each update replace the earlier notification. After
        // masking, ids lie in 0x4000_0000..0x7fff_ffff; for example, a hash of -1 gives
        // 0x7fff_ffff.
        worker.setForeground(if (Build.VERSION.SDK_INT >= 29) ForegroundInfo(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) else ForegroundInfo(id, notification))
    }
}
