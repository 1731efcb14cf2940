package wy.android.vm.vmailib.service

import android.os.Binder

/**
 * AIMeetService 的本地 Binder，RecorderManager 绑定服务后经它取得服务实例
 */
class AIMeetServiceBinder(private val service: AIMeetService) : Binder() {
    /** 绑定的服务实例 */
    fun getService(): AIMeetService = service
}
