package com.telvovex.app.presentation.screens.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvovex.app.presentation.components.radar.RadarScanner
import com.telvovex.app.presentation.localization.AppText

/**
 * Home's Bluetooth search, over the whole screen: the cards found so far on a radar (a tap
 * connects), the search toggle, and back (also the system back) to leave it.
 */
@Composable
internal fun BleSearchPanel(
    devices: List<ScannedDevice>,
    isScanning: Boolean,
    onDeviceClick: (ScannedDevice) -> Unit,
    onStartScan: () -> Unit,
    onStopScan: () -> Unit,
    onBack: () -> Unit
) {
    BackHandler(onBack = onBack)
    val scheme = MaterialTheme.colorScheme
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind(BleSearchBackdrop(scheme, scheme.secondary))
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = HomeScreenSlots.lambda_12)
                AppText("发现并连接附近的录音卡设备", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            RadarScanner(
                devices = devices,
                isScanning = isScanning,
                macOf = BleSearchMacSelector,
                rssiOf = BleSearchRssiSelector,
                nameOf = BleSearchNameSelector,
                onDeviceClick = onDeviceClick,
                modifier = Modifier
                    .fillMaxWidth(0.84f)
                    .aspectRatio(1f)
            )
            AppText(
                when {
                    devices.isNotEmpty() -> "点击雷达上的设备标记即可连接"
                    isScanning -> "搜索中"
                    else -> "点击下方按钮搜索附近的录音卡"
                },
                style = MaterialTheme.typography.bodyMedium,
                color = scheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.height(8.dp))
            if (isScanning) {
                OutlinedButton(onClick = onStopScan) { AppText("停止搜索") }
            } else {
                Button(onClick = onStartScan, content = HomeScreenSlots.lambda_11)
            }
        }
    }
}
