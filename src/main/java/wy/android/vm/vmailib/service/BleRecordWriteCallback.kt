/*
 * Logs record-channel write results. Its body matches the command callback, including the
 * sendBleCMD tag, so the two cannot be told apart in the logs.
 */
package wy.android.vm.vmailib.service

import android.util.Log

import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException

class BleRecordWriteCallback : BleWriteCallback() {
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        Log.d("sendBleCMD","onWriteSuccess" )
    }

    override fun onWriteFailure(exception: BleException?) {
        Log.e("sendBleCMD",exception.toString() )
    }
}
