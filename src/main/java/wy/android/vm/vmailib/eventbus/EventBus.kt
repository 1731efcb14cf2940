package wy.android.vm.vmailib.eventbus

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 事件总线：按事件类型登记监听器，dispatchEvent 在调用线程上同步回调。
 *
 * Listeners may add or remove listeners (themselves included) while being called: each dispatch
 * walks a snapshot of the list.
 */
class EventBus<T> {
    private val listeners = ConcurrentHashMap<T, CopyOnWriteArrayList<EventListener<T>>>()

    /** 为 [type] 登记 [listener]，同一监听器对同一类型只登记一次 */
    fun addEventListener(type: T, listener: EventListener<T>) {
        listeners.getOrPut(type) { CopyOnWriteArrayList() }.addIfAbsent(listener)
    }

    /** 取消 [listener] 对 [type] 的登记 */
    fun removeEventListener(type: T, listener: EventListener<T>) {
        listeners[type]?.remove(listener)
    }

    /** 取消 [listener] 对所有类型的登记 */
    fun removeEventListener(listener: EventListener<T>) {
        listeners.values.forEach { it.remove(listener) }
    }

    /** 清空所有登记 */
    fun removeEventListeners() {
        listeners.clear()
    }

    /** 把 [event] 交给其类型的全部监听器 */
    fun dispatchEvent(event: Event<T>) {
        listeners[event.getType()]?.forEach { it.performed(event) }
    }
}
