package wy.android.vm.vmailib.util

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Timer(private val onUpdate: (Long) -> Unit) {

    private var isRunning = false
    private var startTime = 0L
    private var job: Job? = null
    private var savedElapsedTime = 0L // 保存暂停时的时间
    /**
     * The Main dispatcher runs onUpdate on the main thread. The scope itself is never cancelled,
     * only individual jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val interval = 200L // 200ms

    // Function to start or resume the timer.
    fun start() {
        if (isRunning) return  // Prevent starting if it's already running.
        isRunning = true
        // Moving startTime back resumes from the paused value. For example, paused at 3000 ms and
        // now 10000 gives startTime 7000.
        startTime = SystemClock.elapsedRealtime() - savedElapsedTime // 恢复时要加上已经过的时间

        job = scope.launch {
            while (isRunning) {
                savedElapsedTime = SystemClock.elapsedRealtime() - startTime
                onUpdate(savedElapsedTime) // 回调当前已计时长
                // Callbacks arrive about every 200 ms, so reported values step by roughly that.
                delay(interval)
            }
        }
    }

    // Function to pause the timer.
    fun pause() {
        if (!isRunning) return  // Prevent pausing if it's already stopped.
        isRunning = false
        savedElapsedTime = SystemClock.elapsedRealtime() - startTime // 记录暂停时的时间
        Log.e("Timer", "elapsedTime=${savedElapsedTime}")
        job?.cancel() // This stops the coroutine
    }

    // Function to resume the timer.
    fun resume() {
        start()  // Calls start to ensure the coroutine is restarted when resuming.
    }

    // Function to reset the timer.
    fun reset() {
        // pause returns early when already stopped, so reset still clears the time and reports 0.
        pause() // Ensure the timer is paused before resetting.
        savedElapsedTime = 0L
        onUpdate(savedElapsedTime) // Reset callback
    }

    // Function to get the elapsed time without needing to pause and resume.
    fun getElapsedTime(): Long {
        return if (isRunning) SystemClock.elapsedRealtime() - startTime else savedElapsedTime
    }
}
