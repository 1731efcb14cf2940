/*
 * Receives JPush callbacks and only logs them. Registration is logged at debug level, and failed
 * command results are logged as warnings. Tag operation results are ignored.
 */
package com.telvovex.app.push

import android.content.Context
import android.util.Log
import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.service.JPushMessageReceiver

class RecorderPushReceiver : JPushMessageReceiver() {
    override fun onRegister(context: Context?, registrationId: String?) {
        // The registration id itself is neither logged nor stored.
        Log.d(TAG, "JPush registration ready")
    }

    override fun onCommandResult(context: Context?, cmdMessage: CmdMessage?) {
        // A null cmdMessage makes this null, which is not 0, so it logs as a failure with
        // code=null.
        if (cmdMessage?.errorCode != 0) {
            Log.w(TAG, "JPush command failed: code=${cmdMessage?.errorCode}")
        }
    }

    override fun onTagOperatorResult(context: Context?, message: JPushMessage?) = Unit

    companion object {
        private const val TAG = "RecorderPushReceiver"
    }
}
