/*
 * Draws a device search page that holds no scan state of its own: the scan flag, the found devices
 * and the connected device come in as parameters, and every user action goes back out through a
 * callback. The title, the hint text and the bottom button all read the same isScanning flag, so a
 * single change of that flag switches all three together. The found-device list feeds both the
 * radar and the hint count. Starting or stopping a scan is up to the caller, which must pass the
 * new isScanning value back in before the button switches from start to stop.
 */
package com.telvovex.app.presentation.screens.device

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovex.app.domain.model.PairedDevice
import com.telvovex.app.presentation.components.radar.RadarScanner
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.theme.StatusSuccess

/**
 * 搜索设备页：已连接横幅 + 完整雷达。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceSearchScreen(
    isScanning: Boolean,
    foundDevices: List<DiscoveredDevice>,
    connectedDevice: PairedDevice?,
    onDeviceClick: (DiscoveredDevice) -> Unit,
    onNavigateBack: () -> Unit,
    onStartScan: () -> Unit,
    onStopScan: () -> Unit,
) {
    // The Scaffold's content padding goes onto the content Box, so the background and radar begin
    // below the top bar instead of underneath it.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.surface,
        topBar = {
            CenterAlignedTopAppBar(
                title = { SearchTitle(isScanning = isScanning) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack, content = DeviceSearchScreenSlots.lambda_1)
                },
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // 放射式环境渐变背景
            AmbientBackground(modifier = Modifier.fillMaxSize())

            // Stacks the optional banner, a weighted radar area and the scan button; the button's
            // onClick is onStopScan while scanning and onStartScan otherwise.
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 已连接横幅
                if (connectedDevice != null) {
                    // Composed only when connectedDevice is non-null; when it is null nothing
                    // fills the gap, and the weighted radar area below grows by the banner's
                    // height.
                    ConnectedBanner(
                        deviceName = connectedDevice.deviceName,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    )
                }

                // weight(1f) gives this Box all the height left after the banner and button are
                // measured, which keeps the button pinned to the bottom and the radar centred in
                // the space between.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    // The radar receives the list, the flag, three selectors that read address,
                    // rssi and name from each DiscoveredDevice, and the click callback;
                    // fillMaxWidth(0.84f) with aspectRatio(1f) makes it a square, for example 302
                    // by 302 dp on a 360 dp wide screen.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // 雷达
                        RadarScanner(
                            foundDevices,
                            isScanning,
                            { it.address },
                            { it.rssi },
                            { it.name },
                            onDeviceClick,
                            Modifier
                                .fillMaxWidth(0.84f)
                                .aspectRatio(1f),
                        )
                        Spacer(modifier = Modifier.height(24.dp))
                        // The count is just the list size, so the hint always reports the same
                        // list that the radar draws.
                        ScanningHint(isScanning = isScanning, deviceCount = foundDevices.size)
                    }
                }

                // 开始/停止扫描按钮
                ScanControl(
                    isScanning = isScanning,
                    onClick = if (isScanning) onStopScan else onStartScan,
                    modifier = Modifier.padding(bottom = 28.dp),
                )
            }
        }
    }
}

/** 居中标题：扫描中显示带呼吸点的组合，未扫描显示纯文字。 */
@Composable
private fun SearchTitle(isScanning: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The dot and its gap are composed only while scanning, so PulsingDot's infinite animation
        // exists only during a scan and is dropped once it leaves composition.
        if (isScanning) {
            PulsingDot()
            Spacer(modifier = Modifier.width(8.dp))
        }
        AppText(
            text = if (isScanning) "搜索中" else "搜索设备",
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
            letterSpacing = 1.sp,
        )
    }
}

/**
 * Blinking marker for the title: t goes from 0 to 1 in 1100 ms with linear easing, then jumps back
 * to 0, so the dot repeatedly grows and fades, then snaps back.
 */
@Composable
private fun PulsingDot() {
    val color = MaterialTheme.colorScheme.secondary
    val infinite = rememberInfiniteTransition(label = "titleDot")
    // t is read inside the graphicsLayer block, so each frame updates only the layer's scale and
    // alpha and does not recompose this function.
    val t by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        label = "dot",
    )
    Box(
        modifier = Modifier
            .size(8.dp)
            .graphicsLayer {
                // Scale rises from 1.0 to 1.5; at t = 0.5 it is 1.25, which draws the 8 dp dot at
                // 10 dp.
                scaleX = 1f + t * 0.5f
                scaleY = 1f + t * 0.5f
                // Alpha falls from 0.9 to 0.3; at t = 0.5 it is 0.9 - 0.3 = 0.6.
                alpha = 0.9f - t * 0.6f
            }
            .clip(CircleShape)
            .background(color),
    )
}

/** 放射式环境渐变背景。 */
@Composable
private fun AmbientBackground(modifier: Modifier = Modifier) {
    // Draws in three layers: a plain surface fill, a vertical gradient from surface down to 5%
    // secondary, and a radial secondary glow over that.
    val cs = MaterialTheme.colorScheme
    val hotspot = cs.secondary
    Box(modifier = modifier.background(cs.surface)) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(cs.surface, hotspot.copy(alpha = 0.05f)),
                ),
            )
            // The glow centre sits at 42% of the height, a little above the middle; on a 400 by
            // 800 canvas that is (200, 336).
            val center = Offset(size.width * 0.5f, size.height * 0.42f)
            // The circle radius is 62% of the shorter side, so a 400 by 800 canvas gets a 248 px
            // glow that keeps its size however tall the screen is.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        hotspot.copy(alpha = 0.18f),
                        hotspot.copy(alpha = 0.05f),
                        Color.Transparent,
                    ),
                    center = center,
                ),
                radius = size.minDimension * 0.62f,
                center = center,
            )
        }
    }
}

/** 顶部"已连接"横幅（状态点 + 设备名）。 */
@Composable
private fun ConnectedBanner(
    deviceName: String,
    modifier: Modifier = Modifier,
) {
    // The background is primary at 8% alpha, and the text is full primary.
    val primary = MaterialTheme.colorScheme.primary
    val tight = MaterialTheme.typography.labelMedium
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(primary.copy(alpha = 0.08f))
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 8 dp status dot always uses StatusSuccess, because the banner is composed only when
        // a device is connected.
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(StatusSuccess),
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The label is the fixed prefix plus the device name; a long name is cut off with an
        // ellipsis on one line instead of making the banner taller.
        AppText(
            text = "已连接 · " + deviceName,
            color = primary,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = tight,
        )
    }
}

/** 雷达下方的搜索状态文字。 */
@Composable
private fun ScanningHint(
    isScanning: Boolean,
    deviceCount: Int,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Branch order matters: the device count is checked first, so scanning with 3 devices
        // shows the found-3 text, the nearby-device prompt appears only while scanning with an
        // empty list, and else means not scanning and empty.
        when {
            deviceCount > 0 -> {
                AppText(
                    text = "已发现 " + deviceCount + " 台设备",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(modifier = Modifier.height(6.dp))
                AppText(
                    text = "点击雷达上的设备标记即可连接",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            isScanning -> {
                AppText(
                    text = "请将手机与设备靠近",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(modifier = Modifier.height(6.dp))
                AppText(
                    text = "如搜索不到设备，请确保已开启蓝牙权限、位置共享权限，并打开位置共享",
                    modifier = Modifier.padding(horizontal = 44.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
            else -> {
                // Unlike the other headings, this one uses onSurfaceVariant, which tones down the
                // empty idle state.
                AppText(
                    text = "未发现设备",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(modifier = Modifier.height(6.dp))
                AppText(
                    text = "点击下方按钮搜索附近的录音卡",
                    modifier = Modifier.padding(horizontal = 44.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** 底部扫描按钮。未扫描为带阴影的实心样式；扫描中为带描边的浅色样式。 */
@Composable
private fun ScanControl(
    isScanning: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    // Every tint below comes from the secondary colour held in primary, with onSecondary used for
    // content on the filled idle style.
    val primary = cs.secondary

    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // While scanning, the button gets a 1.5 dp outline and a 10% fill; when idle, it gets an 8
        // dp shadow tinted with the same colour and a solid fill. All of them use a 28 dp corner
        // shape.
        val bg = if (isScanning) {
            Modifier
                .border(1.5.dp, primary.copy(alpha = 0.6f), RoundedCornerShape(28.dp))
                .background(primary.copy(alpha = 0.10f), RoundedCornerShape(28.dp))
        } else {
            Modifier
                .shadow(8.dp, RoundedCornerShape(28.dp), ambientColor = primary, spotColor = primary)
                .background(primary, RoundedCornerShape(28.dp))
        }
        // Modifier order is significant: bg comes before clip so the shadow can draw outside the
        // clipped shape, clip comes before clickable so the ripple stays inside the rounded
        // corners, and padding comes last so the padded area is also clickable.
        Row(
            modifier = Modifier
                .then(bg)
                .clip(RoundedCornerShape(28.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 30.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // contentDescription is null because the text label next to the icon already names the
            // action; the tint switches with the background so the icon stays readable on both
            // styles.
            Icon(
                imageVector = if (isScanning) Icons.Filled.Stop else Icons.Filled.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (isScanning) primary else cs.onSecondary,
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The text colour follows the same rule as the icon tint: the accent colour on the
            // light scanning style, and onSecondary on the solid idle style.
            AppText(
                text = if (isScanning) "停止扫描" else "开始扫描",
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = if (isScanning) primary else cs.onSecondary,
                letterSpacing = 0.5.sp,
            )
        }
    }
}
