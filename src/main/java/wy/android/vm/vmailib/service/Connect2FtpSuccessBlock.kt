/*
 * Reports a successful FTP connection through the stored callback, then clears that callback, so a
 * repeated call only logs.
 */
package wy.android.vm.vmailib.service

import android.util.Log

class Connect2FtpSuccessBlock(
    private val service: AIMeetService
){
    suspend operator fun invoke() {
        Log.d(service.TAG, "ftp连接成功")
        service.run {
            mFtpCallback?.invoke(true, 1, "ftp连接成功!")
            mFtpCallback = null
        }
    }
}
