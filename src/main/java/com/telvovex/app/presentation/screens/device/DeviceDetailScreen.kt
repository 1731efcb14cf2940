/*
 * Shows one device, looked up by serial number through DeviceManageViewModel, and lets the user
 * unbind it. Data flows one way: the screen asks for the load on entry, draws from uiState (a
 * spinner, the not-found text, or the info card with the unbind button), and reacts to its
 * unbindSuccess and error fields through effects. The only local state is the snackbar host, a
 * coroutine scope and the confirm-dialog flag. Click handlers are built as small objects that are
 * handed the state they act on, such as the flag, the scope and host, or the view model.
 */
package com.telvovex.app.presentation.screens.device

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.telvovex.app.domain.model.DeviceInfo
import com.telvovex.app.presentation.localization.AppText

// The static slots (title, back arrow, dialog texts and button labels) come from
// DeviceDetailScreenSlots.
private val singletons = DeviceDetailScreenSlots

/**
 * 设备详情：从后台加载 [deviceSn] 这台设备，显示其信息与充电功能是否开通；解绑需在对话框中确认，
 * 解绑成功后 [onUnbound]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceDetailScreen(
    deviceSn: String,
    onBackClick: () -> Unit,
    onUnbound: () -> Unit,
    viewModel: DeviceManageViewModel = hiltViewModel(),
) {
    // uiState is kept as the State object rather than read with by, so ConfirmUnbindAction
    // receives the live State and not a value captured at composition.
    val uiState = viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val showUnbindConfirm = remember { mutableStateOf(false) }
    val state = uiState.value

    // Keyed on deviceSn, so the detail loads once on entry and again only if the screen is shown
    // for a different serial.
    LaunchedEffect(deviceSn) { viewModel.loadDeviceDetail(deviceSn) }
    // Runs whenever unbindSuccess changes, including on first composition, and calls onUnbound
    // only when the flag is true.
    LaunchedEffect(state.unbindSuccess) { if (state.unbindSuccess) onUnbound() }
    // Keyed on the error value, so an error equal to the previous one is not shown again until the
    // key changes, for example to null and back.
    LaunchedEffect(state.error) {
        state.error?.let { showErrorSnackbar(snackbarHostState, it, viewModel) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = singletons.lambda_1,
                navigationIcon = { IconButton(onClick = onBackClick, content = singletons.lambda_2) },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // A loaded device takes priority over isLoading, so the card stays on screen during a
            // later load or an unbind. With no device, isLoading shows the centred spinner; once
            // loading ends with still no device, the not-found text appears.
            val device = state.selectedDevice
            when {
                device == null && state.isLoading ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                device == null ->
                    AppText(
                        "未找到设备详情",
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                else -> Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    DeviceInfoCard(
                        device = device,
                        onChargingNotEnabledClick = LaunchChargingNotEnabledSnackbar(scope, snackbarHostState),
                    )
                    // While isLoading is set, the button is disabled and a small spinner replaces
                    // its label, so another confirm dialog cannot be opened until loading ends.
                    OutlinedButton(
                        onClick = ShowUnbindConfirmAction(showUnbindConfirm),
                        enabled = !state.isLoading,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        if (state.isLoading) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else {
                            AppText("解绑设备", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and shows whenever the local flag is set. Confirm and
    // both dismiss paths are each handed that same flag.
    if (showUnbindConfirm.value) {
        AlertDialog(
            onDismissRequest = DismissUnbindConfirmAction(showUnbindConfirm),
            confirmButton = {
                TextButton(
                    onClick = ConfirmUnbindAction(viewModel, deviceSn, showUnbindConfirm, uiState),
                    content = singletons.lambda_3,
                )
            },
            dismissButton = {
                TextButton(onClick = DismissUnbindConfirmAction(showUnbindConfirm), content = singletons.lambda_4)
            },
            title = singletons.lambda_5,
            text = singletons.lambda_6,
        )
    }
}

/** 设备信息：名称、序列号、型号、固件与硬件版本、MAC 地址，以及充电功能（未开通时点按给出提示）。 */
@Composable
private fun DeviceInfoCard(device: DeviceInfo, onChargingNotEnabledClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A blank name falls back to a placeholder, and only that placeholder is translated; a
            // real name is shown as written.
            InfoRow("设备名称", device.deviceName.ifBlank { "未命名设备" }, translateValue = device.deviceName.isBlank())
            InfoRow("设备序列号", device.deviceSn)
            InfoRow("设备型号", device.deviceModel)
            InfoRow("固件版本", device.firmwareVersion)
            InfoRow("硬件版本", device.hardwareVersion)
            InfoRow("MAC 地址", device.macAddress)
            // chargeEnabled may be null, and null counts as not enabled, the same as false.
            val chargeEnabled = device.chargeEnabled == true
            // The row is tappable only while charging is off; once it is enabled, clickable is
            // turned off and the hint callback cannot fire.
            InfoRow(
                "充电功能",
                if (chargeEnabled) "已开通" else "未开通",
                translateValue = true,
                modifier = Modifier.clickable(enabled = !chargeEnabled, onClick = onChargingNotEnabledClick),
            )
        }
    }
}

/** 一行"标签 … 值"；值为空时显示"未知"。 */
@Composable
private fun InfoRow(label: String, value: String?, translateValue: Boolean = false, modifier: Modifier = Modifier) {
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        AppText(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Null or blank values show a translated fallback. Other values are translated only when
        // translateValue is set, so serials, versions and MAC addresses pass through unchanged.
        if (value.isNullOrBlank()) AppText("未知") else AppText(value, translate = translateValue)
    }
}
