/*
 * Draws the connected recorder card from one HomeUiState snapshot and five callbacks, and keeps no
 * state of its own. HomeScreen shows it only in the Connected state and supplies the callbacks,
 * with the Wi-Fi one going through RequestWifiTransferAction. Which text and buttons appear
 * depends on deviceInfo fields being present and non-blank, and on isRecording.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvovex.app.presentation.components.formatDuration
import com.telvovex.app.presentation.components.reconnectButtonContent
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.theme.StatusSuccess
import com.telvovex.app.presentation.viewmodel.ConnectionState

/**
 * The recorder card once a card is connected: its name, battery and firmware, recording on the
 * card (with the time recorded so far), the Wi-Fi transfer, reconnect and disconnect.
 */
@Composable
internal fun RecorderCard(
    uiState: HomeUiState,
    onToggleRecording: () -> Unit,
    onWifiTransfer: () -> Unit,
    onReconnect: () -> Unit,
    onDisconnect: () -> Unit,
    modifier: Modifier = Modifier
) {
    val info = uiState.deviceInfo
    // The name comes from deviceInfo when that name is not blank, otherwise from the Connected
    // state's name, otherwise it is empty. For example, a blank info name with a Connected name of
    // "R1" gives "R1", and null info with no Connected state gives "".
    val name = info?.deviceName?.takeIf { it.isNotBlank() }
        ?: (uiState.connectionState as? ConnectionState.Connected)?.deviceName.orEmpty()
    Card(modifier = modifier) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(modifier = Modifier.weight(1f)) {
                    AppText("录音卡设备", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The device name, firmware version and duration are data, so they are passed
                    // with translate = false, unlike the fixed labels.
                    AppText(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, translate = false)
                }
                AppText("已连接", style = MaterialTheme.typography.labelMedium, color = StatusSuccess)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The battery text shows only when batteryLevel is non-null. For example, 80
                // renders as "电量 80%".
                info?.batteryLevel?.let { AppText("电量 $it%", style = MaterialTheme.typography.bodySmall) }
                // A null or blank version hides the whole row, label included.
                info?.firmwareVersion?.takeIf { it.isNotBlank() }?.let { version ->
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        AppText("固件版本", style = MaterialTheme.typography.bodySmall)
                        AppText(version, style = MaterialTheme.typography.bodySmall, translate = false)
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Button(
                    onClick = onToggleRecording,
                    enabled = uiState.isRecordAvailable || uiState.isRecording,
                    colors = if (uiState.isRecording) {
                        ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                    } else {
                        ButtonDefaults.buttonColors()
                    }
                ) {
                    // The icon has no description because the text beside it names the action.
                    Icon(if (uiState.isRecording) Icons.Filled.Stop else Icons.Filled.Mic, contentDescription = null)
                    AppText(if (uiState.isRecording) "结束录音" else "开始录音", modifier = Modifier.padding(start = 6.dp))
                }
                if (uiState.isRecording) {
                    // The elapsed time shows only while recording, formatted by formatDuration
                    // from recordingDuration.
                    AppText(formatDuration(uiState.recordingDuration), translate = false)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onWifiTransfer) { AppText("快传") }
                TextButton(onClick = onReconnect, content = reconnectButtonContent)
                TextButton(onClick = onDisconnect) { AppText("断开连接") }
            }
        }
    }
}
