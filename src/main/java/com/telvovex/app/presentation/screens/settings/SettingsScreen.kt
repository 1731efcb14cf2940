/*
 * Builds the settings screen from a SettingsViewModel's uiState and sends user actions back to it
 * as calls. On every ON_RESUME a lifecycle observer re-reads device info and ASR settings, and the
 * observer is removed when its effect is disposed. One-shot flags and messages in the state
 * (navigate to OTA, unbind success, error, discharge message) are acted on in LaunchedEffects and
 * cleared through the view model. The ASR model dialog is shown from local state, the unbind
 * confirmation from the view model's state. The other composables here each draw one group from
 * plain values and callbacks.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.BatteryStd
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.NetworkCell
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Power
import androidx.compose.material.icons.filled.SdStorage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telvovex.app.data.repository.ModelOption
import com.telvovex.app.presentation.components.IconSettingsItem
import com.telvovex.app.presentation.components.SettingsGroupCard
import com.telvovex.app.presentation.components.SettingsGroupDivider
import com.telvovex.app.presentation.components.SettingsInfoItem
import com.telvovex.app.presentation.components.SettingsSectionHeader
import com.telvovex.app.presentation.components.SettingsValueTrailing
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.localization.UiTranslator
import kotlin.math.roundToInt

/**
 * Settings: the card's status (battery, firmware, storage, discharge switch), its audio settings,
 * the transcription settings (ASR model, summary template, hotwords), the upload mode, the firmware
 * update, the app version, the account (my devices, notifications, log out) and unbinding the card.
 * Each time the screen is resumed it reads the card's state and the transcription settings again.
 */
@Composable
fun SettingsScreen(
    onBackClick: () -> Unit,
    onNavigateToOtaUpdate: () -> Unit,
    onTemplateManageClick: () -> Unit,
    onHotwordManageClick: () -> Unit,
    onDeviceListClick: () -> Unit,
    onNotificationClick: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    val uiState = viewModel.uiState.collectAsState()
    // Local and not in the view model: it is handed to RecognitionSettingsItems and to the
    // dialog's dismiss handler, and is lost when the screen leaves composition.
    val showModelDialog = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on the lifecycle owner: if the owner changes, the old observer is disposed and a new
    // one is added, so one resume never triggers the refresh twice.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Both reads run on each resume, so values changed while the screen was paused
                // show when it comes back.
                viewModel.refreshDeviceInfo()
                viewModel.refreshAsrSettings()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect block must end in a DisposableEffectResult; the one returned here runs when
        // the effect is disposed, that is when the screen leaves composition or lifecycleOwner
        // changes.
        LifecycleObserverRemover(lifecycleOwner, observer)
    }

    // One-shot flags and messages of the view model: each is consumed once it has been acted on.
    val state = uiState.value
    // The flag is cleared before navigating; left true, the effect would run again when the screen
    // re-enters composition and open the OTA screen a second time.
    LaunchedEffect(state.navigateToOtaUpdate) {
        if (state.navigateToOtaUpdate) {
            viewModel.clearNavigateToOtaUpdate()
            onNavigateToOtaUpdate()
        }
    }
    // Same pattern as the OTA flag: clearing first keeps one successful unbind from leaving the
    // screen twice.
    LaunchedEffect(state.unbindSuccess) {
        if (state.unbindSuccess) {
            viewModel.clearUnbindSuccess()
            onBackClick()
        }
    }
    // A message is cleared once its snackbar has gone, so that the same message may show again.
    LaunchedEffect(state.error) {
        // If error changes while a snackbar is up, this effect is cancelled and restarted with the
        // new text, so the newer message is the one shown and then cleared.
        state.error?.let { error ->
            snackbarHostState.showSnackbar(UiTranslator.translate(context, error))
            viewModel.clearError()
        }
    }
    // Discharge failures have their own field and clear call, so they neither overwrite nor clear
    // an ordinary error.
    LaunchedEffect(state.dischargeErrorMessage) {
        state.dischargeErrorMessage?.let { message ->
            snackbarHostState.showSnackbar(UiTranslator.translate(context, message))
            viewModel.clearDischargeMessage()
        }
    }

    // The snackbar host is bound to the same SnackbarHostState the message effects above write to.
    Scaffold(
        topBar = {
            TopAppBar(
                title = settingsTitle,
                navigationIcon = { SettingsBackButton(onBackClick)() },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState()),
        ) {
            // The groups below appear top to bottom in this order inside one scrolling column, so
            // every group stays reachable on a short screen.
            SettingsGroupCard { DeviceStatusColumnContent(uiState, viewModel)(this) }
            SettingsSectionHeader("音频设置")
            SettingsGroupCard { DeviceSettingsItems(uiState, viewModel) }
            SettingsSectionHeader("语音转写设置")
            SettingsGroupCard {
                RecognitionSettingsItems(uiState, showModelDialog, onTemplateManageClick, onHotwordManageClick)
            }
            SettingsSectionHeader("转写准备")
            SettingsGroupCard { with(SettingsGroupUploadModeContent(uiState, viewModel)) { invoke() } }
            SettingsSectionHeader("OTA 升级")
            SettingsGroupCard { OtaUpgradeContent(uiState, viewModel, onNavigateToOtaUpdate) }
            SettingsSectionHeader("关于")
            SettingsGroupCard(content = appVersionItem)
            SettingsSectionHeader("账号管理")
            SettingsGroupCard {
                IconSettingsItem(icon = Icons.Default.Devices, title = "我的设备", onClick = onDeviceListClick)
                SettingsGroupDivider()
                IconSettingsItem(icon = Icons.Default.Notifications, title = "通知中心", onClick = onNotificationClick)
                SettingsGroupDivider()
                // Logging out is a direct view model call with no confirmation, unlike unbinding
                // below.
                IconSettingsItem(icon = Icons.AutoMirrored.Filled.ExitToApp, title = "退出登录", onClick = viewModel::logoutBackend)
            }
            // Disabled while an unbind is running, so a second tap cannot start another.
            Button(
                onClick = UnpairAction(viewModel),
                enabled = !state.isUnbinding,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            ) {
                with(UnbindButtonContent(uiState)) { invoke() }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // The dialog marks the option whose code equals state.asrModel; a choice goes to the view
    // model through AsrModelChange.
    if (showModelDialog.value) {
        ModelSelectionDialog(
            options = state.modelOptions,
            selectedCode = state.asrModel,
            onSelect = AsrModelChange(viewModel),
            onDismiss = ModelDialogDismiss(showModelDialog),
        )
    }

    // Visibility belongs to the view model; dismissing and cancel both use
    // DismissUnbindConfirmAction, and only the confirm button goes on to ConfirmUnpairAction.
    if (state.showUnbindConfirmDialog) {
        AlertDialog(
            onDismissRequest = DismissUnbindConfirmAction(viewModel),
            title = confirmUnbindTitle,
            text = unbindWarningMessage,
            confirmButton = { TextButton(onClick = ConfirmUnpairAction(viewModel), content = unbindButtonLabel) },
            dismissButton = { TextButton(onClick = DismissUnbindConfirmAction(viewModel), content = cancelButtonLabel) },
        )
    }
}

/** The version shown at the end of the "APP 版本" row. */
internal val appVersionTrailing: @Composable () -> Unit = ComposableSingletonsSettingsScreenKt9.lambda_3

/**
 * The card's status: connection and serial number, battery, firmware versions, free storage and
 * the discharge switch. Values the card has not reported yet read "未知".
 */
@Composable
fun DeviceStatusSummaryContent(status: SettingsUiState, onDischargeToggle: (Boolean) -> Unit) {
    // Null until the card has reported; every value read through it then falls back to "未知".
    val info = status.deviceInfo
    // A blank serial number becomes null, so the row shows no subtitle rather than an empty line.
    IconSettingsItem(
        icon = Icons.Default.Bluetooth,
        title = if (status.isConnected) "设备已连接" else "未连接设备",
        subtitle = info?.deviceSn?.takeIf { it.isNotBlank() },
        onClick = null,
    )
    SettingsGroupDivider()
    // Example: batteryLevel 85 shows "85%"; a null level shows "未知".
    SettingsInfoItem(Icons.Default.BatteryStd, MaterialTheme.colorScheme.primary, "电量", info?.batteryLevel?.let { "$it%" } ?: "未知")
    SettingsGroupDivider()
    SettingsInfoItem(Icons.Default.Memory, MaterialTheme.colorScheme.primary, "固件版本", status.getDisplayedFirmwareVersion() ?: "未知")
    SettingsGroupDivider()
    // Example: storageFreePercent 40 shows "剩余 40%".
    SettingsInfoItem(Icons.Default.SdStorage, MaterialTheme.colorScheme.primary, "存储空间", info?.storageFreePercent?.let { "剩余 $it%" } ?: "未知")
    SettingsGroupDivider()
    // The switch is controlled: it shows status.dischargeOn, so a tap changes it only once the
    // state does; while isDischargePending is true it cannot be toggled.
    IconSettingsItem(
        icon = Icons.Default.Power,
        title = "放电开关",
        onClick = null,
        trailing = {
            Switch(
                checked = status.dischargeOn,
                onCheckedChange = onDischargeToggle,
                enabled = !status.isDischargePending,
            )
        },
    )
}

/** The card's noise reduction level, 0 to 4; the chosen level is sent when the slider is released. */
@Composable
fun NoiseReductionSelector(currentLevel: Int, onLevelChange: (Int) -> Unit, enabled: Boolean) {
    // A maximum of 4 with 3 steps gives five stops: 0, 1, 2, 3 and 4.
    LevelSelector("降噪等级", currentLevel, 4, onLevelChange, enabled)
}

/** The card's microphone gain level, 0 to 30; the chosen level is sent when the slider is released. */
@Composable
fun GainLevelSelector(currentLevel: Int, onLevelChange: (Int) -> Unit, enabled: Boolean) {
    LevelSelector("增益等级", currentLevel, 30, onLevelChange, enabled)
}

/**
 * Shared slider row for both levels. The slider moves a local float, so thumb and number follow
 * the drag without one call per movement. Only on release is the rounded value sent through
 * onLevelChange.
 */
@Composable
private fun LevelSelector(
    title: String,
    currentLevel: Int,
    maxLevel: Int,
    onLevelChange: (Int) -> Unit,
    enabled: Boolean,
) {
    // Keyed on currentLevel, so the local value resets whenever the stored level changes, for
    // example after the card reports it.
    var level by remember(currentLevel) { mutableFloatStateOf(currentLevel.toFloat()) }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            AppText(title, style = MaterialTheme.typography.bodyLarge)
            AppText(level.roundToInt().toString(), style = MaterialTheme.typography.bodyMedium, translate = false)
        }
        // steps counts the stops between the two ends, so maxLevel - 1 puts one stop on each whole
        // number: for 30 that is 29 steps and values 0 to 30; roundToInt turns the snapped float
        // into the Int sent, e.g. 12.0 becomes 12.
        Slider(
            value = level,
            onValueChange = { level = it },
            onValueChangeFinished = { onLevelChange(level.roundToInt()) },
            valueRange = 0f..maxLevel.toFloat(),
            steps = maxLevel - 1,
            enabled = enabled,
        )
    }
}

/** The upload mode: upload recordings once downloaded from the card, and whether mobile data may be used. */
@Composable
fun UploadModeSection(
    autoUploadEnabled: Boolean,
    mobileNetworkUploadEnabled: Boolean,
    onAutoUploadChange: (Boolean) -> Unit,
    onMobileNetworkUploadChange: (Boolean) -> Unit,
) {
    // Both switches are controlled by the values passed in, and a tap only reports the new value
    // through its callback; the subtitle follows autoUploadEnabled.
    IconSettingsItem(
        icon = Icons.Default.CloudUpload,
        title = "下载后自动同步",
        subtitle = if (autoUploadEnabled) "录音下载后自动准备转写" else "手动点击转写时再准备",
        onClick = null,
        trailing = { Switch(checked = autoUploadEnabled, onCheckedChange = onAutoUploadChange) },
    )
    SettingsGroupDivider()
    // This switch stays enabled whether or not auto upload is on.
    IconSettingsItem(
        icon = Icons.Default.NetworkCell,
        title = "允许移动网络同步",
        subtitle = "关闭后仅在 Wi-Fi 下自动同步",
        onClick = null,
        trailing = { Switch(checked = mobileNetworkUploadEnabled, onCheckedChange = onMobileNetworkUploadChange) },
    )
}

/** Picks the transcription (ASR) model; the current one carries a check mark. */
@Composable
fun ModelSelectionDialog(
    options: List<ModelOption>,
    selectedCode: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // A choice is made by tapping a row, so the confirm slot is empty and only a cancel button
    // shows.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = selectTranscribeModelTitle,
        text = {
            Column {
                // With an empty options list only the title and the cancel button remain.
                options.forEach { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = ModelOptionSelectAction(onSelect, option, onDismiss))
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            AppText(option.name, style = MaterialTheme.typography.bodyLarge)
                            AppText(
                                option.description,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Matched by code; if no option matches selectedCode, no row is marked.
                        if (option.code == selectedCode) selectedIcon()
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, content = cancelTextButtonLabel) },
    )
}
