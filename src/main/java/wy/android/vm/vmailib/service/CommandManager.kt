/*
 * Tracks at most one pending callback per command byte and completes each one once, with a device
 * result, a timeout or a reset. registerCommandCallback stores a PendingCommand in a concurrent
 * map and posts its timeout Runnable on a main-looper Handler. Results come from the event bus
 * only after init() subscribes; handleCommandResult checks the optional sub-command and action
 * before removing the entry. Every completing path uses remove(key, value), so only the path whose
 * removal succeeds cancels the timer and calls the callback. release() clears all posted handler
 * work, fails the remaining callbacks with ConnectionReset and unsubscribes.
 */
package wy.android.vm.vmailib.service

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.EventBus
import wy.android.vm.vmailib.eventbus.EventListener
import wy.android.vm.vmailib.message.CommandResultMessage

/**
 * 命令回调管理器
 * 提供灵活的回调等待机制，超时自动清理
 *
 * @param eventBus 事件总线，用于订阅 CommandResultMessage
 */
class CommandManager(
    private val eventBus: EventBus<VMPenEventType>
) {
    /**
     * 命令结果回调接口
     */
    interface CommandCallback {
        /**
         * 命令执行结果回调
         * @param success 是否成功
         * @param data 返回的数据（可选）
         * @param errorMsg 错误消息（失败时）
         */
        fun onResult(success: Boolean, data: Any?, errorMsg: String?)
    }

    /**
     * 待执行命令数据类
     */
    private data class PendingCommand(
        val cmd: Int,
        val callback: CommandCallback?,
        val timeoutAt: Long,
        val expectedSubCommand: Int?,  // 预期的子命令（可选）
        val expectedAction: Int?,      // 预期的操作码（可选）
        val sendTime: Long = System.currentTimeMillis()
    ) {
        /**
         * Assigned in registerCommandCallback before the entry is stored in the map, so every
         * stored entry has a task that removal paths can pass to handler.removeCallbacks.
         */
        lateinit var timeoutTask: Runnable
    }

    // 独立的 Handler，用于管理超时任务
    private val handler = Handler(Looper.getMainLooper())

    // 待执行命令映射表
    private val pendingCommands = ConcurrentHashMap<Int, PendingCommand>()

    // 是否已初始化
    private var isInitialized = false

    // 事件监听器（保存引用以便清理）
    private val commandResultListener = EventListener<VMPenEventType> { event ->
        if (event is CommandResultMessage) {
            // The listener is subscribed only to CommandResultEvent, but this type check still
            // ignores any other message kind.
            handleCommandResult(event)
        }
    }

    /**
     * 初始化管理器，订阅命令结果事件
     */
    fun init() {
        if (isInitialized) return

        eventBus.addEventListener(VMPenEventType.CommandResultEvent, commandResultListener)
        isInitialized = true

        // The sweep reschedules itself while isInitialized is true; release stops it through
        // removeCallbacksAndMessages(null).
        startCleanupTask()

        Log.d(TAG, "CommandManager initialized")
    }

    /**
     * 释放管理器，取消订阅事件
     */
    fun release() {
        if (!isInitialized) return

        // Clearing all handler work first stops both the per-command timeouts and the cleanup loop
        // before the pending callbacks are failed.
        handler.removeCallbacksAndMessages(null)
        cancelAllCallbacks()

        eventBus.removeEventListener(VMPenEventType.CommandResultEvent, commandResultListener)
        isInitialized = false

        Log.d(TAG, "CommandManager released")
    }

    /**
     * 统一尝试移除pendingCommand并执行超时收尾逻辑，保证仅被消费一次
     */
    private fun finishTimeout(pending: PendingCommand) {
        // 仅当当前传入的 pending 与映射表中的一致时（即尚未被其他路径移除或替换）才进行移除并回调
        if (pendingCommands.remove(pending.cmd, pending)) {
            // When the sweep or registerCommandCallback ends the entry, this drops the
            // still-posted timer; when the timer itself runs, the call has no effect.
            handler.removeCallbacks(pending.timeoutTask)
            pending.callback?.onResult(false, null, "命令执行超时")
        }
    }

    /**
     * 注册命令回调（支持灵活匹配）
     * @param cmd 命令字节
     * @param timeout 超时时间（毫秒）
     * @param callback 结果回调
     * @param expectedSubCommand 预期的子命令（可选，用于精确匹配）
     * @param expectedAction 预期的操作码（可选，用于精确匹配）
     * @return true 注册成功，false 该命令已经被注册
     */
    @Synchronized
    fun registerCommandCallback(
        cmd: Int,
        timeout: Long = DEFAULT_TIMEOUT,
        callback: CommandCallback?,
        expectedSubCommand: Int? = null,
        expectedAction: Int? = null
    ): Boolean {
        val existing = pendingCommands[cmd]
        if (existing != null) {
            // Example: a 5000 ms registration at t=1000 has timeoutAt=6000. A second registration
            // at t=4000 returns false. At t=6000 or later, the old entry is failed as a timeout
            // and a new one replaces it.
            if (System.currentTimeMillis() < existing.timeoutAt) {
                // 已存在可用等待，避免重复发送
                return false
            }
            // 现有 pending 已过期，统一调用 finishTimeout 以通知回调并清理
            finishTimeout(existing)
            // The key is checked again after the removal attempt, and registration gives up if an
            // entry is still stored.
            if (pendingCommands.containsKey(cmd)) {
                // 仍被占用则直接放弃
                return false
            }
        }
        val pending = PendingCommand(
            cmd = cmd,
            callback = callback,
            timeoutAt = System.currentTimeMillis() + timeout,
            expectedSubCommand = expectedSubCommand,
            expectedAction = expectedAction
        )

        // 设置超时任务
        pending.timeoutTask = Runnable { finishTimeout(pending) }

        // 保存到 map
        pendingCommands[cmd] = pending

        // 设置超时（使用 handler）
        handler.postDelayed(pending.timeoutTask, timeout)
        return true
    }

    /**
     * 处理命令结果消息
     */
    private fun handleCommandResult(message: CommandResultMessage) {
        val cmd = message.cmd
        val pending = pendingCommands[cmd] ?: return

        // 检查是否匹配预期的子命令和操作码
        if (pending.expectedSubCommand != null) {
            // A null expectation accepts any value. On a mismatch the entry stays stored, so a
            // later message can still match it or it can time out.
            if (pending.expectedSubCommand != message.subCommand) {
                return
            }
        }
        if (pending.expectedAction != null) {
            if (pending.expectedAction != message.action) {
                return
            }
        }

        // 通过原子移除的方式确保只被消费一次
        val removed = pendingCommands.remove(cmd, pending)
        // This is false when a timeout, a cancel or another result removed the entry between the
        // lookup above and this removal.
        if (removed) {
            handler.removeCallbacks(pending.timeoutTask)
            Log.d(TAG, "Command 0x%02X result: success=%b".format(cmd, message.success))
            pending.callback?.onResult(message.success, message.data, message.errorMsg)
        } else {
            // 有竞争，其他线程已经消费
            Log.d(TAG, "Command 0x%02X result (no callback): success=%b".format(cmd, message.success))
        }
    }

    /**
     * 清理过期的回调
     */
    fun cleanupExpiredCallbacks() {
        val now = System.currentTimeMillis()
        // Entries are collected first and then finished. Each one goes through finishTimeout,
        // which skips any entry already removed by a result or by its own timer.
        val expiredCommands = pendingCommands.values.filter { it.timeoutAt <= now }

        expiredCommands.forEach { finishTimeout(it) }
    }

    /**
     * 启动定期清理任务
     */
    private fun startCleanupTask() {
        val cleanupRunnable = object : Runnable {
            override fun run() {
                cleanupExpiredCallbacks()
                // The flag is read after each sweep, so once release() has run the loop is not
                // posted again.
                if (isInitialized) {
                    handler.postDelayed(this, CLEANUP_INTERVAL)
                }
            }
        }
        handler.postDelayed(cleanupRunnable, CLEANUP_INTERVAL)
    }

    /**
     * 检查命令是否在等待中
     */
    fun isCommandPending(cmd: Int): Boolean {
        val pending = pendingCommands[cmd]
        // An entry past its deadline that has not yet been removed reports as not pending.
        return pending != null && System.currentTimeMillis() < pending.timeoutAt
    }

    /**
     * 获取待执行命令数量
     */
    fun getPendingCommandCount(): Int {
        val now = System.currentTimeMillis()
        // Entries with timeoutAt at or after now are counted, so expired entries that have not
        // been swept are left out.
        return pendingCommands.count { (_, pending) -> pending.timeoutAt >= now }
    }

    /**
     * 取消指定命令的回调
     */
    fun cancelCommandCallback(cmd: Int) {
        // The entry is removed without calling its callback, so the caller never receives
        // onResult. The log line runs even when nothing was stored.
        pendingCommands.remove(cmd)?.let {
            handler.removeCallbacks(it.timeoutTask)
        }
        Log.d(TAG, "Cancelled callback for command 0x%02X".format(cmd))
    }

    /**
     * 取消所有命令回调
     */
    fun cancelAllCallbacks() {
        // The count is read before the snapshot, so the log reports the map size on entry rather
        // than the number of callbacks actually invoked.
        val count = pendingCommands.size
        val snapshot = pendingCommands.values.toList()
        snapshot.forEach { pending ->
            // 原子尝试移除；仅移除成功的线程执行回调
            if (pendingCommands.remove(pending.cmd, pending)) {
                handler.removeCallbacks(pending.timeoutTask)
                // ConnectionReset as the data value lets callers tell a reset apart from a
                // timeout, which passes null data.
                pending.callback?.onResult(false, ConnectionReset, "设备连接已重置")
            }
        }
        Log.d(TAG, "Cancelled all $count command callbacks")
    }

    /**
     * 特殊标记对象，表示连接重置
     */
    object ConnectionReset 

    companion object {
        private const val TAG = "CommandManager"
        // 默认超时时间（毫秒）
        private const val DEFAULT_TIMEOUT = 5000L
        // 清理间隔（毫秒）
        private const val CLEANUP_INTERVAL = 30000L
    }
}
