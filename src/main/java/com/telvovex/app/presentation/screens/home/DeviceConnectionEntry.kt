package com.telvovex.app.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.viewmodel.ConnectionState

/**
 * The recorder card while no card is connected: an invitation to search ([onClick]) when
 * disconnected, progress while connecting. [compact] drops the description (wide layout).
 */
@Composable
internal fun DeviceConnectionEntry(
    state: ConnectionState,
    onClick: () -> Unit,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    val disconnected = state is ConnectionState.Disconnected
    Card(
        onClick = onClick,
        enabled = disconnected,
        modifier = modifier.graphicsLayer(DeviceConnectionEntryLayer(compact))
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (disconnected) {
                Icon(Icons.Filled.Bluetooth, contentDescription = null, tint = MaterialTheme.colorScheme.secondary)
            } else {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            }
            Column(modifier = Modifier.weight(1f)) {
                val (title, description) = when (state) {
                    is ConnectionState.AutoReconnecting -> state.deviceName to "正在连接上次使用的设备，请稍候"
                    ConnectionState.Connecting -> "正在连接AI录音卡" to "正在建立蓝牙连接，请保持设备在附近"
                    else -> "连接你的AI录音卡" to "搜索附近设备，同步录音并开始使用"
                }
                AppText(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                if (!compact) {
                    AppText(
                        description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            if (disconnected) {
                Button(onClick = onClick, content = HomeScreenSlots.lambda_11)
            }
        }
    }
}
