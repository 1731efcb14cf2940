/*
 * Renders a WiFi transfer card with three parts: a header row with a title and an optional close
 * icon, a body chosen by the current WiFiTransferState, and a bottom action area chosen by that
 * same state. The state is a Compose State, so reading transferState.value during composition
 * makes Content recompose each time the view model publishes a new state. Clicks go back out in
 * two ways. Both close handlers call onComplete, but only for Completed, then
 * viewModel.onDialogDismissed, then onDismiss. The other buttons get their handlers from action
 * objects built around viewModel.
 */
package com.telvovex.app.presentation.screens.wifi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BluetoothSearching
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.viewmodel.WiFiTransferState

/**
 * Holds the callbacks, the view model and the state holder the card draws from; it is not
 * composable itself, and Content must be called inside a ColumnScope. canDismiss works both ways:
 * when true the header shows a close icon, and when false the in-progress states get a bottom
 * close button instead.
 */
internal class WiFiTransferCardContent(
        private val canDismiss: Boolean,
        private val onComplete: () -> Unit,
        private val viewModel: WiFiTransferViewModel,
        private val onDismiss: () -> Unit,
        private val transferState: State<WiFiTransferState>
) {

    /**
     * Reads transferState.value once for the body and once for the actions in the same
     * composition, so both parts draw from the same state; the click handlers read it again when
     * they fire.
     */
    @Composable
    fun ColumnScope.Content() {
        androidx.compose.foundation.layout.Column(modifier = Modifier.padding(20.dp)) {
            // SpaceBetween keeps the title at the start and the close icon at the end; when
            // canDismiss is false the title sits alone at the start.
            androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
            ) {
                AppText(
                        text = "📥 WiFi快传",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                )
                if (canDismiss) {
                    // The order is onComplete, then onDialogDismissed, then onDismiss. The bottom
                    // close button in the Completed and Error branch keeps this order too, so a
                    // change here should be made in both places.
                    IconButton(
                            onClick = {
                                if (transferState.value is WiFiTransferState.Completed) {
                                    // onComplete runs before onDialogDismissed. This keeps the
                                    // Completed check and the callback tied to the state as it was
                                    // at the click, before the reset is requested.
                                    onComplete()
                                }
                                viewModel.onDialogDismissed()
                                onDismiss()
                            }
                    ) { Icon(imageVector = Icons.Default.Close, contentDescription = "关闭", tint = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Binding the value to state lets each branch smart-cast and read that subtype's
            // fields. A state that no branch names falls to else and draws no body, though the
            // header and both spacers still show.
            when (val state = transferState.value) {
                is WiFiTransferState.StoppingBleSync -> {
                    // The plain waiting steps share TransferProgressContent with a fixed subtitle,
                    // no hint and a null progress; only the icon and title change between them.
                    TransferProgressContent(
                            icon = Icons.Default.BluetoothSearching,
                            title = "正在停止蓝牙同步",
                            subtitle = "请稍候...",
                            showSettingsButton = false,
                            hint = null,
                            progress = null
                    )
                }
                is WiFiTransferState.GettingFileList -> {
                    TransferProgressContent(
                            icon = Icons.Default.BluetoothSearching,
                            title = "正在获取文件列表",
                            subtitle = "请稍候...",
                            showSettingsButton = false,
                            hint = null,
                            progress = null
                    )
                }
                is WiFiTransferState.WiFiStarting -> {
                    TransferProgressContent(
                            icon = Icons.Default.Wifi,
                            title = "正在开启WiFi热点",
                            subtitle = "请稍候...",
                            showSettingsButton = false,
                            hint = null,
                            progress = null
                    )
                }
                is WiFiTransferState.WiFiReady -> {
                    // The SSID, password and file count come from the WiFiReady state itself; the
                    // matching cancel and confirm buttons are drawn by the second when below.
                    WifiReadyContent(
                            ssid = state.ssid,
                            password = state.password,
                            fileCount = state.fileCount
                    )
                }
                is WiFiTransferState.WiFiStarted -> {
                    // This is the only step that passes a hint, and its embedded line breaks split
                    // it across three lines; the subtitle puts the SSID into the connecting text.
                    TransferProgressContent(
                            icon = Icons.Default.Wifi,
                            title = "WiFi已开启",
                            subtitle = "正在连接 ${state.ssid}...",
                            showSettingsButton = false,
                            hint = "为了确保文件传输成功，\n当看到系统有弹框时，\n请点击连接允许连接设备WiFi",
                            progress = null
                    )
                }
                is WiFiTransferState.FTPConfirming -> {
                    // FTPConfirming draws only the SSID here; the choice between cancelling and
                    // starting the download is made by the buttons in the second when.
                    FTPConfirmingContent(
                            ssid = state.ssid
                    )
                }
                is WiFiTransferState.ConnectingFTP -> {
                    TransferProgressContent(
                            icon = Icons.Default.CloudDownload,
                            title = "正在连接FTP",
                            subtitle = "请稍候...",
                            showSettingsButton = false,
                            hint = null,
                            progress = null
                    )
                }
                is WiFiTransferState.Downloading -> {
                    // The title counter comes straight from the state, so currentIndex 3 and
                    // totalCount 10 show "(3/10)". This is the only branch that passes a non-null
                    // progress, taken from currentProgress.
                    TransferProgressContent(
                            icon = Icons.Default.Download,
                            title = "正在下载 (${state.currentIndex}/${state.totalCount})",
                            subtitle = state.currentFileName,
                            showSettingsButton = false,
                            hint = null,
                            progress = state.currentProgress
                    )
                }
                is WiFiTransferState.ClosingWiFi -> {
                    TransferProgressContent(
                            icon = Icons.Default.WifiOff,
                            title = "正在关闭WiFi热点",
                            subtitle = "请稍候...",
                            showSettingsButton = false,
                            hint = null,
                            progress = null
                    )
                }
                is WiFiTransferState.DeletingFiles -> {
                    // Uses the same counter format as Downloading, but progress stays null, so
                    // only the index and the file name tell the user how far the deletion has got.
                    TransferProgressContent(
                            icon = Icons.Default.Delete,
                            title = "正在删除设备文件 (${state.currentIndex}/${state.totalCount})",
                            subtitle = state.currentFileName,
                            showSettingsButton = false,
                            hint = null,
                            progress = null
                    )
                }
                is WiFiTransferState.Completed -> {
                    // Shows the downloaded and failed counts from the state; onComplete is not
                    // called here, only from a close click while the state is still Completed.
                    CompletedContent(
                            downloadedCount = state.downloadedCount,
                            failedCount = state.failedCount
                    )
                }
                is WiFiTransferState.Error -> {
                    ErrorContent(message = state.message)
                }
                else -> {}
            }

            Spacer(modifier = Modifier.height(16.dp))

            // This when needs only type checks, so it does not bind the value; the bindings from
            // the body when are out of scope here.
            when (transferState.value) {
                is WiFiTransferState.FTPConfirming -> {
                    androidx.compose.foundation.layout.Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                    ) {
                        // Both buttons use weight(1f), so they split the row evenly: on a 312dp
                        // row with the 12dp gap, each is 150dp wide.
                        androidx.compose.material3.OutlinedButton(
                                onClick = WiFiTransferCancelAction(viewModel),
                                modifier = Modifier.weight(1f)
                        ) { AppText("取消传输") }
                        androidx.compose.material3.Button(
                                onClick = WiFiTransferConfirmFtpAction(viewModel),
                                modifier = Modifier.weight(1f)
                        ) { AppText("开始下载") }
                    }
                }
                is WiFiTransferState.WiFiReady -> {
                    androidx.compose.foundation.layout.Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                    ) {
                        // WiFiReady uses its own pair of actions, different from the FTPConfirming
                        // pair, though the button layout and the cancel label are the same.
                        androidx.compose.material3.OutlinedButton(
                                onClick = WiFiTransferCancelWifiAction(viewModel),
                                modifier = Modifier.weight(1f)
                        ) { AppText("取消传输") }
                        androidx.compose.material3.Button(
                                onClick = WiFiTransferConfirmWifiAction(viewModel),
                                modifier = Modifier.weight(1f)
                        ) { AppText("WiFi已开启") }
                    }
                }
                is WiFiTransferState.Completed,
                is WiFiTransferState.Error -> {
                    // Completed and Error share one full-width close button. onComplete runs only
                    // for Completed, and that check reads transferState.value at click time, not
                    // the value this branch was composed with.
                    androidx.compose.material3.Button(
                            onClick = {
                                if (transferState.value is WiFiTransferState.Completed) {
                                    onComplete()
                                }
                                viewModel.onDialogDismissed()
                                onDismiss()
                            },
                            modifier = Modifier.fillMaxWidth()
                    ) { AppText("关闭") }
                }
                else -> {
                    // When the header close button is hidden, in-progress states get a cancel
                    // button here instead. It calls cancel and does not call onDismiss, so
                    // the card stays up until the state changes.
                    if (!canDismiss) {
                        // The button shares its label with the real close button, but its handler
                        // is built from viewModel alone, so onComplete and onDismiss are out of
                        // its reach.
                        androidx.compose.material3.OutlinedButton(
                                onClick = WiFiTransferCancelOnDismissAction(viewModel),
                                modifier = Modifier.fillMaxWidth()
                        ) { AppText("关闭") }
                    }
                }
            }
        }
    }

}
