/*
 * Logs the result of a command write under the tag sendBleCMD: success at debug level, and failure
 * with the exception text at error level.
 */
package wy.android.vm.vmailib.service

import android.util.Log

import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException

class BleCmdWriteCallback : BleWriteCallback() {
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        Log.d("sendBleCMD","onWriteSuccess" )
    }

    override fun onWriteFailure(exception: BleException?) {
        Log.e("sendBleCMD",exception.toString() )
    }
}
