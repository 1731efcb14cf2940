/*
 * Wraps one file-transfer progress update as a Runnable so it can be posted and later delivered to
 * the view model's progress handler.
 */
package com.telvovex.app.presentation.screens.wifi

import wy.android.vm.vmailib.bean.AudioFile

class WiFiTransferProgressReport(
    private val viewModel: WiFiTransferViewModel,
    private val index: Int,
    private val total: Int,
    private val audioFile: AudioFile,
    private val progress: Int,
) : Runnable {
  override fun run() {
    viewModel.onFileTransferProgress(index, total, audioFile, progress)
  }
}
