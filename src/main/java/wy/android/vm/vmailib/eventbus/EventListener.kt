package wy.android.vm.vmailib.eventbus

/**
 * 事件监听器：[EventBus] 分发到该监听器登记的类型时回调。
 */
fun interface EventListener<T> {
    /** 收到事件，在 dispatchEvent 的调用线程上同步执行 */
    fun performed(event: Event<T>)
}
