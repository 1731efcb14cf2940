/*
 * On click, launches a coroutine to get a shareable URI from the view model and, if one is
 * returned, opens a system chooser to send it as audio.
 */
package com.telvovex.app.presentation.screens.detail

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShareRecordingClick(
    private val coroutineScope: CoroutineScope,
    private val viewModel: RecordingDetailViewModel,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        coroutineScope.launch {
            val uri = viewModel.shareRecordingAsFile()
            // A null URI ends the action with no chooser.
            if (uri != null) {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.type = "audio/*"
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val chooser = Intent.createChooser(intent, "分享音频")
                // Starting an activity from a context that is not an Activity requires this flag.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)
            }
        }
    }
}
