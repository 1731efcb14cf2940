/*
 * Renders the firmware-upgrade part of the settings screen from a SettingsUiState: first a
 * current-version row, then one block chosen by the concrete type of uiState.otaState. The
 * composables here hold no state of their own. Every button only calls a callback the caller
 * supplies, so the move from one phase to the next depends on whoever updates otaState. Phases
 * that report a percentage use ProgressRow, phases without one use LoadingRow with a spinner,
 * WiFiReady shows a modal dialog, and Error shows OtaErrorRow with the failing phase's name. Any
 * state type not listed reaches the empty else branch and draws nothing.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovex.app.presentation.components.SettingsItem
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.viewmodel.OtaPhase
import com.telvovex.app.presentation.viewmodel.OtaUpgradeState

/**
 * 固件升级区块 — 根据 OtaUpgradeState 渲染不同 UI
 *
 * 状态机驱动：每个状态对应一个简洁的 UI 表达
 */
@Composable
fun OtaUpgradeSection(
    uiState: SettingsUiState,
    onStartUpgrade: () -> Unit,
    onConfirmWifi: (ssid: String, password: String) -> Unit,
    onCancel: () -> Unit,
    onClearSaved: () -> Unit,
    onSuccessShown: () -> Unit,
    onDismissError: () -> Unit,
    onNavigateToOtaUpdate: () -> Unit
) {
    // Vertical stack: the version row sits above the padded block that changes with the OTA state.
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        // 当前版本行
        SettingsItem(
            title = "当前版本",
            onClick = null,
            trailing = {
                // 未知版本时显示的占位文本需要翻译，真实版本号原样显示
                AppText(
                    uiState.getDisplayedFirmwareVersion() ?: "未知",
                    style = MaterialTheme.typography.bodyMedium,
                    translate = uiState.getDisplayedFirmwareVersion().isNullOrBlank()
                )
            }
        )

        // Horizontal padding applies only to the OTA block, not to the SettingsItem version row
        // above it.
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // OTA 状态对应的 UI
            val ota = uiState.otaState

            // 根据状态分发渲染
            when (ota) {
                is OtaUpgradeState.Idle -> {
                    // The check button is disabled while uiState.isConnected is false, so no
                    // upgrade can start without a connection.
                    Button(
                        onClick = onStartUpgrade,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        enabled = uiState.isConnected
                    ) {
                        AppText("检查固件更新")
                    }
                }

                is OtaUpgradeState.Checking -> {
                    LoadingRow("正在检查更新...")
                }

                is OtaUpgradeState.UpdateAvailable -> {
                    // compareBy on a Boolean sorts false before true, so items whose mcuType is
                    // "94T" come first. sortedWith is stable, so the other items keep their order.
                    // For example, items [A 1.2 (other), B 3.0 (94T)] produce "B 3.0 / A 1.2",
                    // using chipLabel and version.
                    val release = ota.items
                        .sortedWith(compareBy { it.mcuType != "94T" })
                        .joinToString(" / ") { "${it.chipLabel} ${it.version}" }
                    // One mandatory item is enough to mark the whole update as mandatory.
                    val mandatory = ota.items.any { it.isMandatory }
                    // Release notes come from the first item in the original list order, not the
                    // sorted order. Null or blank notes hide the notes line entirely.
                    val notes = ota.items.firstOrNull()?.releaseNotes?.takeIf { it.isNotBlank() }
                    Column(modifier = Modifier.padding(vertical = 8.dp)) {
                        AppText(
                            "发现新版本：$release",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        notes?.let {
                            AppText(
                                it,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        if (mandatory) {
                            AppText(
                                "该更新为强制升级",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // This button does not install anything here. It only navigates to the
                        // separate update flow.
                        Button(
                            onClick = onNavigateToOtaUpdate,
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                        ) {
                            AppText("查看并安装更新")
                        }
                    }
                }

                is OtaUpgradeState.Downloading -> {
                    // The state's progress is treated as a percentage and divided by 100 to get
                    // the 0 to 1 fraction ProgressRow expects. For example, 45 becomes 0.45, which
                    // shows as "45%".
                    ProgressRow(
                        title = "正在下载固件",
                        progress = ota.progress / 100f,
                        onCancel = onCancel
                    )
                }

                is OtaUpgradeState.DownloadComplete -> {
                    LoadingRow("下载完成，准备升级...")
                }

                is OtaUpgradeState.WiFiReady -> {
                    // WiFi 连接确认对话框
                    WiFiConfirmDialog(
                        ssid = ota.ssid,
                        isSavedInfo = ota.isSavedInfo,
                        onConnect = { onConfirmWifi(ota.ssid, ota.password) },
                        onClearSaved = onClearSaved,
                        onCancel = onCancel
                    )
                }

                is OtaUpgradeState.ConnectingWiFi -> {
                    // Connecting to WiFi is the only LoadingRow in this section that passes a
                    // cancel action. The other spinner phases cannot be cancelled from here.
                    LoadingRow("正在连接 WiFi: ${ota.ssid}", onCancel)
                }

                is OtaUpgradeState.FTPConfirming -> {
                    // FTPConfirming shows upload wording with a spinner, because no percentage is
                    // available yet.
                    LoadingRow("正在上传固件...")
                }

                is OtaUpgradeState.UploadingFirmware -> {
                    // Same scaling as the download phase: the state's progress is converted to
                    // Float and divided by 100.
                    ProgressRow(
                        title = "正在上传固件",
                        progress = ota.progress.toFloat() / 100f,
                        onCancel = onCancel
                    )
                }

                is OtaUpgradeState.ClosingWiFi -> {
                    LoadingRow("正在关闭设备 WiFi...")
                }

                is OtaUpgradeState.SendingUpgradeCommand -> {
                    LoadingRow("正在发送升级命令...")
                }

                is OtaUpgradeState.WiFiStarting -> {
                    LoadingRow("正在开启设备 WiFi 热点...")
                }

                is OtaUpgradeState.Upgrading -> {
                    // The subtitle shows packet counters, such as "12/40", next to the percentage
                    // taken from ota.progress.
                    ProgressRow(
                        title = "正在升级固件，设备正在重启",
                        progress = ota.progress / 100f,
                        subtitle = "${ota.curPacket}/${ota.totalPacket}",
                        onCancel = onCancel
                    )
                }

                is OtaUpgradeState.UpgradeSuccess -> {
                    // Success rendering is delegated, and onSuccessShown is passed along for that
                    // content to invoke.
                    OtaSuccessContent(onSuccessShown, modifier = Modifier.padding(vertical = 12.dp))
                }

                is OtaUpgradeState.Error -> {
                    // The raw enum name of the phase is shown so the user can see which step
                    // failed.
                    OtaErrorRow(ota.errorMsg, ota.phase, onDismissError)
                }

                else -> {}
            }
        }
    }
}

// ============ 子组件 ============

/** 带进度条和取消按钮的通用进度行 */
@Composable
private fun ProgressRow(
    title: String,
    progress: Float,
    subtitle: String? = null,
    onCancel: (() -> Unit)? = null
) {
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppText(title, style = MaterialTheme.typography.bodyMedium)
            // The cancel button is drawn only when a callback is given. Every ProgressRow call in
            // this file passes one.
            if (onCancel != null) {
                TextButton(onClick = onCancel) { AppText("取消") }
            }
        }
        // progress is passed straight through, so the bar's range matches whatever fraction the
        // caller computed.
        LinearProgressIndicator(
            progress = progress,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // toInt truncates rather than rounds. For example, 0.999 displays as "99%" and 0.455
            // as "45%".
            AppText("${(progress * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
            // The subtitle sits at the opposite end of the row from the percentage because of
            // SpaceBetween.
            if (subtitle != null) {
                AppText(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/** 简短的 loading 行 */
@Composable
private fun LoadingRow(title: String, onCancel: (() -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An indeterminate spinner, used for phases that have no measurable progress.
        CircularProgressIndicator(modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        AppText(title, style = MaterialTheme.typography.bodyMedium)
        // The weighted spacer takes up the remaining width, pushing the cancel button to the row's
        // far end.
        onCancel?.let {
            Spacer(Modifier.weight(1f))
            TextButton(onClick = it) { AppText("取消") }
        }
    }
}

/** OTA 失败错误行 */
@Composable
private fun OtaErrorRow(message: String, phase: OtaPhase, onDismiss: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
    ) {
        // The message is placed after a fixed prefix and coloured with the theme's error colour.
        AppText("升级失败: $message", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        AppText("阶段: ${phase.name}", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        // Dismiss only reports back through onDismiss. Whether the state leaves Error is up to the
        // caller.
        Button(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth()
        ) { AppText("关闭") }
    }
}

/** 设备 WiFi 连接确认对话框 */
@Composable
private fun WiFiConfirmDialog(
    ssid: String,
    isSavedInfo: Boolean,
    onConnect: () -> Unit,
    onClearSaved: () -> Unit,
    onCancel: () -> Unit
) {
    // Tapping outside the dialog or pressing back calls onCancel, the same callback used to cancel
    // the other phases.
    AlertDialog(
        onDismissRequest = onCancel,
        title = {
            AppText(if (isSavedInfo) "使用保存的 WiFi 信息" else "连接设备 WiFi 热点")
        },
        text = {
            Column {
                AppText("请确认连接到设备 WiFi 热点：")
                Spacer(Modifier.height(8.dp))
                AppText("SSID: $ssid", style = MaterialTheme.typography.bodyMedium)
                // The extra hint appears only when saved connection info exists. Confirming then
                // reuses it through onConnect.
                if (isSavedInfo) {
                    Spacer(Modifier.height(8.dp))
                    AppText(
                        "检测到已保存的连接信息，点击确定自动连接。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = onConnect) { AppText("确定") }
        },
        dismissButton = {
            if (isSavedInfo) {
                // When no info is saved, the dismiss slot is empty. The only way out without
                // connecting is then onDismissRequest, which calls onCancel.
                TextButton(onClick = onClearSaved) { AppText("重新配置") }
            }
        }
    )
}
