/*
 * Renders the firmware over-the-air update flow as one screen whose content is picked entirely
 * from the view model's current otaState. OtaUpdateScreen collects SettingsViewModel.uiState and
 * maps each OtaUpgradeState subtype to one of the private composables below. Every user action in
 * those composables is passed back as a call into the view model, such as startOtaUpgrade, the
 * cancel calls, confirmConnectWiFi, the retries and resetOtaState. The view model's next state
 * then replaces the shown content. The screen keeps no state of its own apart from the scroll
 * position.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvovex.app.data.ota.OtaUpdateItem
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.viewmodel.OtaPhase
import com.telvovex.app.presentation.viewmodel.OtaUpgradeState

/**
 * Entry composable for the update screen; it recomposes whenever uiState emits and needs no call
 * order beyond passing a live SettingsViewModel and a back callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OtaUpdateScreen(
    viewModel: SettingsViewModel,
    onBackClick: () -> Unit
) {
    // Collecting through collectAsState makes each new OTA state trigger recomposition, so the
    // when block below always reflects the latest phase.
    val uiState by viewModel.uiState.collectAsState()
    val otaState = uiState.otaState

    // True from Downloading through Upgrading, combining the five early states listed here with
    // the later ones checked by blocksBackNavigation. Idle, Checking, UpdateAvailable,
    // UpgradeSuccess and Error stay false, so back works normally there.
    val isUpdating = otaState is OtaUpgradeState.Downloading ||
        otaState is OtaUpgradeState.DownloadComplete ||
        otaState is OtaUpgradeState.WiFiStarting ||
        otaState is OtaUpgradeState.WiFiReady ||
        otaState is OtaUpgradeState.ConnectingWiFi ||
        otaState.blocksBackNavigation()

    // While isUpdating is true, the empty handler consumes the system back gesture, so it neither
    // pops the screen nor reaches the view model; when false, the handler is disabled and back
    // falls through to normal navigation.
    BackHandler(enabled = isUpdating, onBack = {})

    Scaffold(
        topBar = {
            TopAppBar(
                title = { AppText("在线升级") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        // Only the icon's content description differs between the branches; the
                        // button's click is onBackClick in both cases and is not covered by the
                        // BackHandler above.
                        if (isUpdating) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "更新中"
                            )
                        } else {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                        }
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // One branch per OtaUpgradeState subtype with no else, so each subtype needs its own
            // branch here.
            when (otaState) {
                is OtaUpgradeState.Idle -> {
                    // Idle is shown with the up-to-date message; a missing
                    // displayedFirmwareVersion falls back to the literal placeholder text.
                    IdleState(
                        currentVersion = uiState.getDisplayedFirmwareVersion() ?: "未知",
                        onBackClick = onBackClick
                    )
                }
                is OtaUpgradeState.Checking -> {
                    LoadingState("正在检查更新...")
                }
                is OtaUpgradeState.UpdateAvailable -> {
                    UpdateAvailableState(
                        items = otaState.items,
                        currentVersion = uiState.getDisplayedFirmwareVersion() ?: "未知",
                        onStartUpgrade = StartOtaUpgradeAction(viewModel)
                    )
                }
                is OtaUpgradeState.Downloading -> {
                    // Download progress arrives as a percentage and is scaled to the 0..1 range
                    // that ProgressState expects, e.g. 42 becomes 0.42f and is shown again as 42%.
                    ProgressState(
                        title = "正在下载固件",
                        progress = otaState.progress / 100f,
                        onCancel = CancelOtaUpgradeAction(viewModel)
                    )
                }
                is OtaUpgradeState.DownloadComplete -> {
                    LoadingState("下载完成，准备升级...")
                }
                is OtaUpgradeState.WiFiStarting -> {
                    LoadingState("正在开启设备 WiFi 热点...")
                }
                is OtaUpgradeState.WiFiReady -> {
                    // The state object itself is handed to confirmConnectWiFi, so the view model
                    // receives the same ssid and saved-info flag the dialog displayed.
                    WiFiReadyDialog(
                        ssid = otaState.ssid,
                        isSavedInfo = otaState.isSavedInfo,
                        onConnect = ConfirmWifiConnectAction(viewModel, otaState),
                        onClearSaved = ClearSavedOtaAndRestartAction(viewModel)
                    )
                }
                is OtaUpgradeState.ConnectingWiFi -> {
                    // The subtitle carries the SSID under connection, and the description asks the
                    // user to accept the system connection prompt when it appears.
                    LoadingState(
                        title = "正在连接设备 WiFi ",
                        subtitle = "SSID: ${otaState.ssid}",
                        description = "当看到系统有弹框时请点击连接，允许连接设备 WiFi"
                    )
                }
                is OtaUpgradeState.FTPConfirming -> {
                    LoadingState("正在连接 FTP 服务器...")
                }
                is OtaUpgradeState.UploadingFirmware -> {
                    // Passing subtitle = null explicitly hides the subtitle line, and onCancel
                    // adds a cancel button that routes to cancelFirmwareUpload.
                    ProgressState(
                        title = "正在上传固件",
                        progress = otaState.progress / 100f,
                        subtitle = null,
                        onCancel = CancelOtaUpgradeAction(viewModel)
                    )
                }
                is OtaUpgradeState.ClosingWiFi -> {
                    LoadingState("正在关闭设备 WiFi...")
                }
                is OtaUpgradeState.SendingUpgradeCommand -> {
                    LoadingState("正在发送升级命令...")
                }
                is OtaUpgradeState.Upgrading -> {
                    // No onCancel is given, so this phase shows no cancel button. The subtitle
                    // shows the packet counter, e.g. curPacket 3 and totalPacket 10 give "3/10"
                    // beside the percentage.
                    ProgressState(
                        title = "正在升级固件",
                        progress = otaState.progress / 100f,
                        subtitle = "${otaState.curPacket}/${otaState.totalPacket}"
                    )
                }
                is OtaUpgradeState.UpgradeSuccess -> {
                    // dismissOtaSuccess runs before onBackClick, so the view model is told to reset
                    // before the screen is navigated away.
                    SuccessState(
                        onBackClick = DismissSuccessAndBackAction(viewModel, onBackClick)
                    )
                }
                is OtaUpgradeState.Error -> {
                    // Retry goes to retryOtaUpgrade; back resets the OTA state first and then
                    // navigates, in the same order as the success branch.
                    ErrorState(
                        message = otaState.errorMsg,
                        phase = otaState.phase,
                        onRetry = RetryOtaUpgradeAction(viewModel),
                        onBack = DismissErrorAndBackAction(viewModel, onBackClick)
                    )
                }
            }
        }
    }
}

/**
 * Shows the current version and the up-to-date message, with an outlined button that invokes the
 * same back callback as the toolbar.
 */
@Composable
private fun IdleState(
    currentVersion: String,
    onBackClick: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        AppText("当前版本", style = MaterialTheme.typography.titleMedium)
        AppText(
            currentVersion,
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(24.dp))
        AppText(
            "已是最新版本",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.height(24.dp))
        OutlinedButton(onClick = onBackClick) {
            AppText("返回")
        }
    }
}

/**
 * Lists the pending update items in one version line, flags a mandatory update, shows release
 * notes, and offers the single action that starts the upgrade.
 */
@Composable
private fun UpdateAvailableState(
    items: List<OtaUpdateItem>,
    currentVersion: String,
    onStartUpgrade: () -> Unit
) {
    // 94T items are listed first
    val sortedItems = items.sortedBy { it.mcuType != "94T" }
    // Builds one line from the sorted items, using "<mcuType> MCU: " as the prefix when the type
    // is set and the generic prefix when it is null or empty. For example, items of type X 3.4 and
    // 94T 1.2 render as "94T MCU: 1.2 / X MCU: 3.4". An empty list gives an empty string.
    val versionText = sortedItems.joinToString(separator = " / ") { item ->
        val prefix = if (!item.mcuType.isNullOrEmpty()) "${item.mcuType} MCU: " else "升级至 "
        "$prefix${item.version}"
    }
    // The warning shows if any item at all is mandatory, regardless of its position in the list.
    val hasMandatory = items.any { it.isMandatory }

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        AppText("当前版本", style = MaterialTheme.typography.titleMedium)
        AppText(
            currentVersion,
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(32.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer
            )
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.SystemUpdate,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    AppText("发现新版本", style = MaterialTheme.typography.titleMedium)
                }
                Spacer(modifier = Modifier.height(8.dp))
                // translate = false is passed only here, because this text is assembled from
                // version strings rather than fixed wording; the other AppText calls use the
                // default.
                AppText(
                    versionText,
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.primary,
                    translate = false
                )
                if (hasMandatory) {
                    Spacer(modifier = Modifier.height(8.dp))
                    AppText(
                        "该更新为强制升级",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // Notes come from the first item of the unsorted list, which may not be the first
                // version shown above. Null or blank notes, or an empty list, hide the whole notes
                // section, including its heading and spacer.
                items.firstOrNull()?.releaseNotes?.takeIf { it.isNotBlank() }?.let { notes ->
                    Spacer(modifier = Modifier.height(12.dp))
                    AppText("更新说明", style = MaterialTheme.typography.titleSmall)
                    AppText(
                        notes,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(32.dp))

        Button(
            onClick = onStartUpgrade,
            modifier = Modifier.fillMaxWidth()
        ) {
            AppText("立即升级")
        }
    }
}

/**
 * Spinner with a title and two optional lines, used for every phase that reports no numeric
 * progress.
 */
@Composable
private fun LoadingState(
    title: String,
    subtitle: String? = null,
    description: String? = null
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxWidth()
    ) {
        CircularProgressIndicator()
        Spacer(modifier = Modifier.height(16.dp))
        AppText(title, style = MaterialTheme.typography.titleMedium)
        // The subtitle is shown whenever it is non-null, even if empty, while the description
        // below is skipped when it is blank.
        if (subtitle != null) {
            Spacer(modifier = Modifier.height(8.dp))
            AppText(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        if (!description.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(12.dp))
            AppText(
                description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp)
            )
        }
    }
}

/**
 * Shows a determinate bar for a 0..1 progress value, plus a percentage label, an optional subtitle
 * and an optional cancel button.
 */
@Composable
private fun ProgressState(
    title: String,
    progress: Float,
    subtitle: String? = null,
    onCancel: (() -> Unit)? = null
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        AppText(title, style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(16.dp))
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(modifier = Modifier.height(8.dp))
        // toInt truncates, so 0.999f reads as 99% and only a full 1.0f shows 100%.
        AppText(
            "${(progress * 100).toInt()}%",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        if (subtitle != null) {
            Spacer(modifier = Modifier.height(8.dp))
            AppText(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // A null onCancel hides the button, which is how the Upgrading phase stays uncancellable.
        if (onCancel != null) {
            Spacer(modifier = Modifier.height(16.dp))
            TextButton(onClick = onCancel) {
                AppText("取消")
            }
        }
    }
}

/**
 * Modal prompt shown in the WiFiReady state, asking the user to confirm joining the device hotspot
 * named by ssid.
 */
@Composable
private fun WiFiReadyDialog(
    ssid: String,
    isSavedInfo: Boolean,
    onConnect: () -> Unit,
    onClearSaved: () -> Unit,
) {
    // onDismissRequest does nothing, so tapping outside the dialog or pressing back leaves it open
    // until the state changes through one of its buttons.
    AlertDialog(
        onDismissRequest = {},
        title = {
            AppText(if (isSavedInfo) "使用保存的 WiFi 信息" else "连接设备 WiFi 热点")
        },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                AppText("请确认连接到设备 WiFi 热点：")
                Spacer(modifier = Modifier.height(8.dp))
                AppText("SSID: $ssid", style = MaterialTheme.typography.bodyMedium)
                if (isSavedInfo) {
                    Spacer(modifier = Modifier.height(8.dp))
                    AppText(
                        "检测到已保存的连接信息，点击确定自动连接。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = onConnect) {
                AppText("确定")
            }
        },
        dismissButton = {
            if (isSavedInfo) {
                // This alternative action appears only when saved hotspot info was used and calls
                // retryWiFiWithoutSaved instead of connecting.
                TextButton(onClick = onClearSaved) {
                    AppText("使用其他设备")
                }
            }
        }
    )
}

/**
 * Final confirmation screen; its single button runs the reset-then-back callback supplied by the
 * caller.
 */
@Composable
private fun SuccessState(onBackClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(
            imageVector = Icons.Default.SystemUpdate,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(16.dp))
        AppText(
            "升级成功",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(8.dp))
        AppText(
            "设备已重启并重新连接，请返回继续使用。",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(24.dp))
        Button(onClick = onBackClick, modifier = Modifier.fillMaxWidth()) {
            AppText("完成")
        }
    }
}

/**
 * Shows the failure message and the failing phase, with back and retry buttons that the caller
 * wires to the view model.
 */
@Composable
private fun ErrorState(
    message: String,
    phase: OtaPhase,
    onRetry: () -> Unit,
    onBack: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        AppText(
            "升级失败",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.error
        )
        Spacer(modifier = Modifier.height(8.dp))
        AppText(
            message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Appends phase.name to the label, so the text shows the phase's name as defined in
        // OtaPhase.
        AppText(
            "阶段: ${phase.name}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.height(24.dp))
        // Both buttons get weight 1f, so they split the row width equally, with 8 dp between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.weight(1f)
            ) {
                AppText("返回")
            }
            Button(
                onClick = onRetry,
                modifier = Modifier.weight(1f)
            ) {
                AppText("重试")
            }
        }
    }
}

/**
 * Covers the phases from the FTP connection through the device upgrade; OtaUpdateScreen ORs this
 * with its own list of earlier phases to decide whether back is blocked.
 */
private fun OtaUpgradeState.blocksBackNavigation(): Boolean {
    return this is OtaUpgradeState.FTPConfirming ||
        this is OtaUpgradeState.UploadingFirmware ||
        this is OtaUpgradeState.ClosingWiFi ||
        this is OtaUpgradeState.SendingUpgradeCommand ||
        this is OtaUpgradeState.Upgrading
}
