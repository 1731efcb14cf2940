/*
 * Cancels the running Wi-Fi transfer when the emitted session's user or the client's account
 * generation no longer matches what the transfer recorded.
 */
package com.telvovex.app.presentation.screens.wifi

import com.telvovex.app.data.backend.BackendSession
import kotlinx.coroutines.flow.FlowCollector

internal class WiFiTransferViewModelAccountCollector(
    private val viewModel: WiFiTransferViewModel,
) : FlowCollector<BackendSession?> {
  override suspend fun emit(session: BackendSession?) {
    if (!viewModel.isCancelled) {
      val expectedGeneration = viewModel.transferAccountGeneration ?: return
      // A null session compares as user -1.
      if (viewModel.transferOwnerUserId == (session?.userId ?: -1L) &&
          expectedGeneration == viewModel.backendApiClient.accountGeneration)
        return Unit
      viewModel.cancel()
    }
    return Unit
  }
}
