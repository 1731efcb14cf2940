/*
 * Exposes one RecorderManager, created under a lock on first access.
 */
@file:JvmName("RecorderManagerKt")

package wy.android.vm.vmailib.service

/**
 * Recorder 管理器单例getter方法
 */
val recorderManager: RecorderManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    RecorderManager()
}
