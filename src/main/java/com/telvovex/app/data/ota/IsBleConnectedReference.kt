package com.telvovex.app.data.ota

import kotlin.jvm.internal.FunctionReferenceImpl
import wy.android.vm.vmailib.service.RecorderManager

/**
 * Exposes RecorderManager.isBleConnected as a no-argument function; receiver must be a
 * RecorderManager.
 */
internal class IsBleConnectedReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, RecorderManager::class.java, "isBleConnected", "isBleConnected()Z", 0),
    () -> Boolean {
    /**
     * A receiver of any other type makes this throw ClassCastException.
     */
    override fun invoke(): Boolean = (receiver as RecorderManager).isBleConnected()
}
