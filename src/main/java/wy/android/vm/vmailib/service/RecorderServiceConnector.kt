/*
 * Binds AIMeetService with the caller's ServiceConnection, so the connection callbacks go to that
 * object.
 */
package wy.android.vm.vmailib.service

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection

/**
 * 录音服务连接管理类
 * 负责绑定 AIMeetService
 */
class RecorderServiceConnector(
    private val context: Context,
    private val serviceConnection: ServiceConnection
) {
    /**
     * 绑定并启动录音服务
     */
    fun bind(): Boolean {
        val intent = Intent(context, AIMeetService::class.java)
        // BIND_AUTO_CREATE creates the service if needed; the call returns false when binding
        // fails.
        return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }
}
