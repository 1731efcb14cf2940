/*
 * A Compose flow that walks the user through granting the runtime permissions for Bluetooth
 * scanning and then switching Bluetooth on, before a device search. deviceConnectionGuideStep is
 * the single check: it runs at first composition, on each resume and after each sub-screen's
 * callback, and its result selects which screen DeviceConnectionGuide shows. Permissions are
 * checked before Bluetooth, so a phone missing both sees the permission screen first. Both
 * sub-screens are laid out by GuideScaffold. Once the check yields null, onReady fires.
 */
package com.telvovex.app

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telvovex.app.data.utils.BluetoothAccess
import com.telvovex.app.presentation.localization.AppText

/** What the phone must still give before a card search can start. */
internal enum class DeviceConnectionGuideStep { PERMISSIONS, BLUETOOTH }

/** The runtime permissions the device library needs to scan and connect, as BluetoothAccess checks them. */
private fun deviceConnectionPermissions(): Array<String> = BluetoothAccess.requiredPermissions().toTypedArray()

/** The guide step still needed, or null once the permissions are granted and Bluetooth is on. */
internal fun deviceConnectionGuideStep(context: Context): DeviceConnectionGuideStep? {
    // all() over an empty permission list is true, so no permissions required means the step is
    // passed.
    val granted = deviceConnectionPermissions().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
    if (!granted) return DeviceConnectionGuideStep.PERMISSIONS
    val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    // A missing BluetoothManager or adapter makes adapter?.isEnabled null, which is not true, so
    // such a phone stays on the BLUETOOTH step.
    return if (adapter?.isEnabled == true) null else DeviceConnectionGuideStep.BLUETOOTH
}

/**
 * The device-connection guide, shown from home's connect entry before a search: the Bluetooth
 * permissions (asked on the first connection, as the privacy notice says), then Bluetooth on.
 * [onReady] runs once both are given; back or "暂不连接" calls [onSkip]. Each step is checked again
 * when the app returns to the foreground (e.g. from the system settings).
 */
@Composable
internal fun DeviceConnectionGuide(onSkip: () -> Unit, onReady: () -> Unit) {
    val context = LocalContext.current
    // The first check runs synchronously, so the first frame already shows the right screen.
    var step by remember { mutableStateOf(deviceConnectionGuideStep(context)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: a new owner disposes the old observer and registers a fresh
    // one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) step = deviceConnectionGuideStep(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // System back is handled exactly like the skip button.
    BackHandler(onBack = onSkip)
    when (step) {
        // The effect runs onReady once while this branch stays composed. If the step becomes
        // non-null and later null again, the effect is launched anew and onReady runs again.
        null -> LaunchedEffect(Unit) { onReady() }
        DeviceConnectionGuideStep.PERMISSIONS ->
            DevicePermissionGuide(onSkip = onSkip, onGranted = { step = deviceConnectionGuideStep(context) })
        DeviceConnectionGuideStep.BLUETOOTH ->
            BluetoothEnableGuide(onSkip = onSkip, onChecked = { step = deviceConnectionGuideStep(context) })
    }
}

/** The permissions the search uses, each with what it is for. */
private fun devicePermissionItems(): List<PermissionItem> = buildList {
    add(PermissionItem(Icons.Filled.Bluetooth, "蓝牙权限", "搜索、连接和管理录音设备。"))
    // VERSION_CODES.R is API 30; only there and below is location listed, as the text says.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
        add(PermissionItem(Icons.Filled.LocationOn, "定位权限", "Android 11 及以下扫描蓝牙设备时需要"))
    }
}

/**
 * Asks for the Bluetooth permissions. A refusal can be asked again; once the system stops asking,
 * the app's settings page is offered instead.
 */
@Composable
private fun DevicePermissionGuide(onSkip: () -> Unit, onGranted: () -> Unit) {
    val context = LocalContext.current
    // null: not asked yet; false: refused, ask again; true: the system no longer asks.
    var refusedForGood by remember { mutableStateOf<Boolean?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.isNotEmpty() && result.values.all { it }) {
            onGranted()
        } else {
            val activity = context as? Activity
            // After a refusal, a missing permission with no rationale to show means the system
            // will not prompt again, so it counts as refused for good. If the context is not an
            // Activity, any missing permission counts that way. Otherwise the result is false and
            // a retry button is shown.
            refusedForGood = deviceConnectionPermissions().any {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED &&
                    (activity == null || !ActivityCompat.shouldShowRequestPermissionRationale(activity, it))
            }
        }
    }
    GuideScaffold(
        title = "连接录音卡，\n需要你的授权",
        description = "仅在你主动连接设备时使用以下权限，用于发现附近设备并建立连接。",
        backIcon = DeviceConnectionGuideSlots.permissionGuideBackIcon,
        skipLabel = DeviceConnectionGuideSlots.permissionGuideSkipLabel,
        onSkip = onSkip
    ) {
        devicePermissionItems().forEach { item ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(item.icon, contentDescription = null, tint = MaterialTheme.colorScheme.secondary)
                Column {
                    AppText(item.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    AppText(item.description, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        AppText("权限可随时在系统设置中关闭。", style = MaterialTheme.typography.bodySmall)
        when (refusedForGood) {
            null -> Button(onClick = { launcher.launch(deviceConnectionPermissions()) }, modifier = Modifier.fillMaxWidth()) {
                AppText("开启权限并连接")
            }
            false -> {
                AppText("系统尚未授予全部权限，请重新授权后继续连接。", color = MaterialTheme.colorScheme.error)
                Button(onClick = { launcher.launch(deviceConnectionPermissions()) }, modifier = Modifier.fillMaxWidth()) {
                    AppText("重新授权")
                }
            }
            true -> {
                AppText("系统已停止再次询问，请前往应用设置开启权限后返回。", color = MaterialTheme.colorScheme.error)
                Button(
                    onClick = {
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    AppText("前往系统设置")
                }
            }
        }
    }
}

/** Asks to switch Bluetooth on; "已开启，继续搜索" checks again after the user turned it on himself. */
@Composable
private fun BluetoothEnableGuide(onSkip: () -> Unit, onChecked: () -> Unit) {
    val context = LocalContext.current
    // Starts false so the error hint appears only after a check has found Bluetooth still off.
    var stillOff by remember { mutableStateOf(false) }
    // check sets the hint and then lets the parent recompute the step; if Bluetooth is on, the
    // parent replaces this screen. If a permission has been revoked meanwhile, stillOff is false
    // and the parent switches to the permission screen.
    val check = {
        stillOff = deviceConnectionGuideStep(context) == DeviceConnectionGuideStep.BLUETOOTH
        onChecked()
    }
    // The result code is ignored: whether the user accepted or declined the system prompt, check
    // reads the adapter's real state.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { check() }
    GuideScaffold(
        title = "开启蓝牙",
        description = "连接录音卡前，需要打开手机蓝牙，用于搜索并连接附近设备。",
        backIcon = DeviceConnectionGuideSlots.bluetoothGuideBackIcon,
        skipLabel = DeviceConnectionGuideSlots.bluetoothGuideSkipLabel,
        onSkip = onSkip
    ) {
        AppText("开启后将自动进入蓝牙搜索。", style = MaterialTheme.typography.bodySmall)
        if (stillOff) AppText("请先开启蓝牙", color = MaterialTheme.colorScheme.error)
        Button(
            onClick = { launcher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) },
            modifier = Modifier.fillMaxWidth()
        ) {
            AppText("开启蓝牙")
        }
        TextButton(onClick = check, modifier = Modifier.fillMaxWidth()) { AppText("已开启，继续搜索") }
    }
}

/** One guide screen: a top bar with back, the title and description, [content], then "暂不连接". */
@Composable
private fun GuideScaffold(
    title: String,
    description: String,
    backIcon: @Composable () -> Unit,
    skipLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    onSkip: () -> Unit,
    content: @Composable () -> Unit
) {
    // The top-bar back button and the bottom skip button both call onSkip.
    Scaffold(
        topBar = { TopAppBar(title = {}, navigationIcon = { IconButton(onClick = onSkip, content = backIcon) }) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            AppText(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            AppText(description, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            content()
            // Because the column fills the screen, the weighted spacer pushes the skip button to
            // the bottom.
            Spacer(modifier = Modifier.weight(1f))
            TextButton(onClick = onSkip, modifier = Modifier.fillMaxWidth(), content = skipLabel)
        }
    }
}
