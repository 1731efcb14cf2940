package wy.android.vm.vmailib.eventbus

/**
 * 事件基类：发送者与事件类型。
 *
 * The type is read through [getType] rather than an overridable property, so a message may declare
 * its own `type` member (see RecordContentMessage).
 */
open class Event<T>(val sender: Any, type: T) {
    private val eventType: T = type

    /** 事件类型，[EventBus] 按它分发 */
    fun getType(): T = eventType
}
