/*
 * Runs the demo-recording seeding use case and logs its outcome. Failures are logged and not
 * thrown, except cancellation, which propagates to the caller.
 */
package com.telvovex.app

import android.util.Log
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException

/**
 * 演示录音用例仅在已同意隐私协议后执行。
 */
internal suspend fun seedDemoRecordingOnConsent(
    privacyConsentAccepted: State<Boolean?>,
    activity: MainActivity,
) {
    Log.d(
        "MainActivity",
        "隐私协议状态变化: privacyConsentAccepted=${privacyConsentAccepted.value}",
    )
    // A null value, meaning consent is still unknown, returns early just as false does.
    if (privacyConsentAccepted.value != true) {
        return
    }
    try {
        val result = activity.seedDemoRecordingUseCase.invoke()
        result.onSuccess { id ->
            Log.d("MainActivity", "演示录音处理完成: id=$id")
        }
        // Handles a failed Result. Exceptions thrown by the invoke call itself reach the catch
        // blocks below.
        result.exceptionOrNull()?.let { e ->
            Log.e("MainActivity", "演示录音用例失败: ${e.message}", e)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Log.e("MainActivity", "调用演示录音用例异常: ${e.message}", e)
    }
}
