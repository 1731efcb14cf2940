/*
 * Shows a waiting screen while the caller's connection attempt runs. The screen keeps no state of
 * its own and learns how the attempt is going only from the connectionState it is handed. Both the
 * back arrow and the text button end in onCancel, so the caller decides what cancelling does. The
 * fixed bar title, arrow icon and button content come from the DeviceConnectingScreenSlots
 * lambdas.
 */
package com.telvovex.app.presentation.screens.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.viewmodel.ConnectionState

// The static slots (title, back arrow, cancel label) come from DeviceConnectingScreenSlots.
private val singletons = DeviceConnectingScreenSlots

/**
 * 连接设备页：连接 [deviceName] 期间显示进度，[connectionState] 变为已连接时 [onConnected]；
 * 返回或"取消"时 [onCancel]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceConnectingScreen(
    deviceName: String,
    connectionState: ConnectionState,
    onConnected: () -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on connectionState, the effect runs on first composition and again only when the value
    // changes. A recomposition that still sees Connected does not call onConnected a second time,
    // and every other state does nothing here.
    LaunchedEffect(connectionState) {
        if (connectionState is ConnectionState.Connected) onConnected()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = singletons.lambda_1,
                navigationIcon = { IconButton(onClick = onCancel, content = singletons.lambda_2) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            CircularProgressIndicator()
            AppText(
                "正在连接AI录音卡",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // The device name is user content, so it skips UiTranslator and is shown exactly as
            // given.
            AppText(deviceName, color = MaterialTheme.colorScheme.primary, translate = false)
            AppText(
                "正在建立蓝牙连接，请保持设备在附近",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // This button behaves the same as the back arrow: both call onCancel, and nothing here
            // touches the connection itself.
            TextButton(onClick = onCancel, content = singletons.lambda_3)
        }
    }
}
