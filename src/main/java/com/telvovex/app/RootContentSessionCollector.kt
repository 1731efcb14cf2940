/*
 * Adapts a collector of session load states so that it can receive nullable backend sessions. A
 * null session becomes Unauthenticated, and any session becomes Authenticated and carries that
 * session.
 */
package com.telvovex.app

import com.telvovex.app.data.backend.BackendSession
import kotlinx.coroutines.flow.FlowCollector

internal class RootContentSessionCollector(
    private val collector: FlowCollector<MainActivity.SessionLoadState>,
) : FlowCollector<BackendSession?> {
    override suspend fun emit(value: BackendSession?) {
        collector.emit(
            if (value == null) {
                MainActivity.SessionLoadState.Unauthenticated
            } else {
                MainActivity.SessionLoadState.Authenticated(value)
            },
        )
    }
}
