/*
 * Presents a flow of nullable sessions as a flow of load states. Each collect subscribes upstream
 * through RootContentSessionCollector, which does the mapping.
 */
package com.telvovex.app

import com.telvovex.app.data.backend.BackendSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RootContentSessionFlow(
    private val upstream: Flow<BackendSession?>,
) : Flow<MainActivity.SessionLoadState> {
    override suspend fun collect(
        collector: FlowCollector<MainActivity.SessionLoadState>,
    ) {
        upstream.collect(RootContentSessionCollector(collector))
    }
}
