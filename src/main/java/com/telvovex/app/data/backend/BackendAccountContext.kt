/*
 * Carries a backend user id and generation number as a coroutine context element, looked up
 * through the companion Key.
 */
package com.telvovex.app.data.backend

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class BackendAccountContext(
    val userId: Long,
    val generation: Long,
) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<BackendAccountContext>
}
