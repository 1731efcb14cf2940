/*
 * Draws a generic radar in Compose: a Canvas paints the rings, crosshair and compass ticks, plus
 * ripples and a rotating sweep while scanning, and a card is overlaid for each device. Card
 * positions come from computeBlipOffsets, which takes a bearing from a hash of the MAC text and a
 * distance from RSSI, then nudges angles apart so cards do not stack. The same offsets feed both
 * the dashed hub-to-card lines and the card placement, so the two stay in step. Each DeviceBlip
 * maps RSSI to a four-step level that picks its ring colour and how many SignalBars are lit.
 */
package com.telvovex.app.presentation.components.radar

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovex.app.R
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.theme.signalExcellent
import com.telvovex.app.presentation.theme.signalFair
import com.telvovex.app.presentation.theme.signalGood
import com.telvovex.app.presentation.theme.signalPoor
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Together these bound a 50 dB band; blipRadiusFraction clamps to it, so -30 is placed like -40
 * and -100 like -90.
 */
private const val RSSI_NEAR = -40 // at or above this the blip sits closest to the hub
private const val RSSI_FAR = -90  // at or below this the blip sits farthest out

/**
 * Generic, reusable Bluetooth-radar view that plots devices as "blips" on a
 * rotating sweep. Kept free of domain models — feed it any [devices] along with
 * accessors for the MAC address, signal strength and name. Cards are placed
 * deterministically (stable across recompositions) by the MAC angle, with the
 * distance-from-centre driven by RSSI (stronger signal → closer to the hub).
 * Tapping a blip fires [onDeviceClick].
 */
@Composable
fun <T> RadarScanner(
    devices: List<T>,
    isScanning: Boolean,
    macOf: (T) -> String,
    rssiOf: (T) -> Int,
    nameOf: (T) -> String,
    onDeviceClick: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val accent = scheme.secondary
    val ringColor = scheme.outlineVariant.copy(alpha = 0.7f)
    val faintLine = scheme.outline.copy(alpha = 0.18f)
    val tickColor = scheme.outline.copy(alpha = 0.45f)

    // One infinite transition drives three loops of different lengths (2.8 s, 3.2 s, 2.2 s); each
    // restarts from its initial value rather than reversing.
    val infinite = rememberInfiniteTransition(label = "radar")
    // Degrees fed to rotate below; restarting at 360 lands on the same heading as 0, so the sweep
    // turns without a visible jump.
    val sweep by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(2800, easing = LinearEasing), RepeatMode.Restart),
        label = "sweep",
    )
    // Fraction of the radius reached by the ripple rings.
    val ripple by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(3200, easing = LinearEasing), RepeatMode.Restart),
        label = "ripple",
    )
    // Drives the hub glow's scale and alpha; because it restarts instead of reversing, the glow
    // snaps back to its smallest, brightest state each cycle.
    val hub by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2200, easing = LinearEasing), RepeatMode.Restart),
        label = "hub",
    )

    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        // Both coordinates use half the maximum width, so the radar is laid out as a square of the
        // box's width; for example maxWidth 1000 px puts the centre at (500, 500) and the rim at
        // 450 px.
        val sizePx = constraints.maxWidth.toFloat()
        val centerPx = sizePx / 2f
        val c = Offset(centerPx, centerPx)
        val radiusPx = centerPx * 0.9f

        // Stable layout: recompute only when the device list or sizes change.
        val blipOffsets = remember(devices, radiusPx, sizePx) {
            // Keyed only on the list, radius and size; new macOf or rssiOf lambdas with the same
            // list reuse the cached offsets. The offsets are relative to the centre, not to the
            // canvas origin.
            computeBlipOffsets(devices, macOf, rssiOf, radiusPx, sizePx)
        }
        // Dashes of 7 px with 9 px gaps, remembered so the effect is built once per composition
        // slot.
        val dashEffect = remember { PathEffect.dashPathEffect(floatArrayOf(7f, 9f), 0f) }

        // Drawing order is paint order: backdrop, rim, guides, rings, ticks, ripples, sweep, then
        // the dashed lines on top; the hub and cards are composables after the Canvas, so they sit
        // above all of it.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Soft radial gradient backdrop.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(accent.copy(alpha = 0.10f), accent.copy(alpha = 0.02f), Color.Transparent),
                    c,
                ),
                radius = radiusPx,
                center = c,
            )

            // Outer rim.
            drawCircle(
                color = ringColor,
                radius = radiusPx,
                center = c,
                style = Stroke(width = 2f),
            )
            // Crosshair guides.
            drawLine(faintLine, Offset(centerPx, centerPx - radiusPx), Offset(centerPx, centerPx + radiusPx), 1f)
            drawLine(faintLine, Offset(centerPx - radiusPx, centerPx), Offset(centerPx + radiusPx, centerPx), 1f)
            // 0.707 is about 1/√2, so the 45° diagonals end on the rim; they use 60% of the
            // crosshair alpha.
            val diag = radiusPx * 0.707f
            drawLine(faintLine.copy(alpha = faintLine.alpha * 0.6f), Offset(centerPx - diag, centerPx - diag), Offset(centerPx + diag, centerPx + diag), 1f)
            drawLine(faintLine.copy(alpha = faintLine.alpha * 0.6f), Offset(centerPx - diag, centerPx + diag), Offset(centerPx + diag, centerPx - diag), 1f)

            // Concentric range rings.
            for (i in 1..4) {
                // Rings at 25, 50, 75 and 100% of the radius; the last one coincides with the
                // outer rim.
                drawCircle(
                    color = ringColor.copy(alpha = 0.55f),
                    radius = radiusPx * i / 4f,
                    center = c,
                    style = Stroke(width = 1.2f),
                )
            }

            // Rim compass ticks (every 15°, longer every 30°, thicker every 90°).
            for (deg in 0 until 360 step 15) {
                // Angles are measured from the +x axis and screen y grows downward, so 0° points
                // right, 90° points down and degrees increase clockwise.
                val rad = deg * PI / 180.0
                // Checked before mid, so 0, 90, 180 and 270 get the longest 7% tick even though
                // they are also multiples of 30; 60 gets 4.5% and 45 gets 2.5%, over 24 ticks in
                // all.
                val major = deg % 90 == 0
                val mid = deg % 30 == 0
                val inner = radiusPx * (1f - when {
                    major -> 0.07f
                    mid -> 0.045f
                    else -> 0.025f
                })
                val cosA = cos(rad)
                val sinA = sin(rad)
                drawLine(
                    color = tickColor,
                    start = Offset(centerPx + (cosA * inner).toFloat(), centerPx + (sinA * inner).toFloat()),
                    end = Offset(centerPx + (cosA * radiusPx).toFloat(), centerPx + (sinA * radiusPx).toFloat()),
                    strokeWidth = if (major) 2f else 1.2f,
                    cap = StrokeCap.Round,
                )
            }

            // Two expanding ripple rings offset a half-cycle apart.
            if (isScanning) {
                // The second ring is half a cycle ahead, wrapped by % 1; ripple 0.8 gives phases
                // 0.8 and 0.3 with alphas 0.08 and 0.28, so each ring fades as it grows.
                for (phase in listOf(ripple, (ripple + 0.5f) % 1f)) {
                    drawCircle(
                        color = accent.copy(alpha = (1f - phase) * 0.4f),
                        radius = radiusPx * phase,
                        center = c,
                        style = Stroke(width = 1.5f),
                    )
                }
            }

            // Rotating sweep: a filled wedge, a glowing beam and a bright leading edge.
            if (isScanning) {
                // Everything in this block is drawn pointing at 0° (to the right) and then turned
                // by the sweep angle.
                rotate(degrees = sweep) {
                    // The tint is strongest at the beam's angle, falls to 0.1 alpha by 0.3 of a
                    // turn (108°) and is transparent from half a turn on, so only half the disc is
                    // shaded.
                    drawCircle(
                        brush = Brush.sweepGradient(
                            0f to accent.copy(alpha = 0.5f),
                            0.12f to accent.copy(alpha = 0.3f),
                            0.3f to accent.copy(alpha = 0.1f),
                            0.5f to Color.Transparent,
                            1f to Color.Transparent,
                            center = c,
                        ),
                        radius = radiusPx,
                        center = c,
                    )
                    val tip = Offset(centerPx + radiusPx, centerPx)
                    // A wide faint stroke under a narrow bright one on the same segment gives the
                    // beam a glow.
                    drawLine(accent.copy(alpha = 0.3f), c, tip, strokeWidth = 6f, cap = StrokeCap.Round)
                    drawLine(accent.copy(alpha = 0.95f), c, tip, strokeWidth = 2f, cap = StrokeCap.Round)
                }
            }

            // Thin dashed "ping" line from the hub out to each device blip.
            blipOffsets.forEach { offset ->
                drawLine(
                    color = accent.copy(alpha = 0.35f),
                    start = c,
                    end = c + offset,
                    strokeWidth = 1.2f,
                    pathEffect = dashEffect,
                )
            }
        }

        // Centre hub: glowing pulse + Bluetooth icon.
        Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.Center) {
            // Reading hub inside graphicsLayer updates only layer properties each frame, without
            // recomposing this Box.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        val eased = hub
                        scaleX = 1f + eased * 0.18f
                        scaleY = 1f + eased * 0.18f
                        // At hub 0 the glow is at scale 1 and alpha 0.7; at hub 1 it reaches scale
                        // 1.18 and alpha 0.35.
                        alpha = 0.7f - eased * 0.35f
                    }
                    .background(
                        Brush.radialGradient(listOf(accent.copy(alpha = 0.45f), Color.Transparent)),
                        CircleShape,
                    ),
            )
            // Shadow comes before clip so it is drawn outside the circle; border comes after
            // background so it paints over the fill.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .shadow(6.dp, CircleShape, ambientColor = accent, spotColor = accent)
                    .clip(CircleShape)
                    .background(scheme.surface)
                    .border(1.5.dp, accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Bluetooth,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = accent,
                )
            }
        }

        // Device blips, animated in as they are discovered.
        val density = LocalDensity.current
        // The remember inside this loop is tied to the loop position, so an appended device
        // animates in while existing positions keep their finished state.
        devices.forEachIndexed { index, device ->
            val offset = blipOffsets.getOrElse(index) { Offset.Zero }
            // Offsets are pixels from the centre, converted to dp with the current density so the
            // card centre matches the end of its dashed line.
            AnimatedVisibility(
                visibleState = remember { MutableTransitionState(false).apply { targetState = true } },
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(
                        x = with(density) { offset.x.toDp() },
                        y = with(density) { offset.y.toDp() },
                    ),
                enter = fadeIn(tween(420)) + scaleIn(tween(420, easing = FastOutSlowInEasing), initialScale = 0.4f),
            ) {
                // Each lambda captures its own device, so a tap reports the device that card was
                // built for.
                DeviceBlip(
                    name = nameOf(device),
                    rssi = rssiOf(device),
                    onClick = { onDeviceClick(device) },
                )
            }
        }
    }
}

/** Stable angle (radians) derived from the MAC so a blip keeps its bearing across recompositions. */
private fun blipAngle(mac: String): Double {
    // Colons are dropped first, so "AA:BB" and "AABB" map to the same bearing.
    val clean = mac.filter { it != ':' }
    // hashCode can be negative; -725 % 360 is -5, plus 360 gives 355, so the result always lands
    // in 0..359 degrees.
    val hash = (clean.hashCode() % 360 + 360) % 360
    return hash * PI / 180.0
}

/** Map RSSI to a distance fraction across the usable band: strong → close (near centre), weak → far. */
private fun blipRadiusFraction(rssi: Int): Float {
    val clamped = rssi.coerceIn(RSSI_FAR, RSSI_NEAR)
    // Example: -65 dBm gives (-65 + 90) / 50 = 0.5.
    val t = (clamped - RSSI_FAR).toFloat() / (RSSI_NEAR - RSSI_FAR) // 0 = far, 1 = near
    // The fraction runs from 0.32 at -40 dBm or stronger to 0.84 at -90 dBm or weaker; -65 dBm
    // gives 0.84 - 0.26 = 0.58.
    return 0.84f - t * 0.52f // sits inside the rim
}

/**
 * Compute positions for all blips. Devices with similar signal fall into the same distance
 * band (nearly identical radius) and are separated only by their angle, so two blips at the
 * same signal could otherwise land on top of each other. For each device, its angle is nudged
 * forward (up to six times) while it sits closer than one card width to any previously-placed
 * device. Fully deterministic — stable across recompositions.
 */
private fun <T> computeBlipOffsets(
    devices: List<T>,
    macOf: (T) -> String,
    rssiOf: (T) -> Int,
    maxRadiusPx: Float,
    sizePx: Float,
): List<Offset> {
    // An empty list skips all work and yields no blips.
    if (devices.isEmpty()) return emptyList()
    // Minimum distance between blip centres, about one card width.
    val minSep = sizePx * 0.22f

    // Angles are mutable because the loop below nudges them; radii stay fixed, so a push only
    // moves a blip around its own ring.
    val angles = devices.map { blipAngle(macOf(it)) }.toMutableList()
    val radii = devices.map { blipRadiusFraction(rssiOf(it)) * maxRadiusPx }

    // Devices are placed in list order and each is checked only against earlier ones, which never
    // move again, so list order decides who is pushed.
    for (i in devices.indices) {
        // Iterate a few times: a push to clear one neighbour can brush another.
        repeat(6) {
            // Recomputed each pass from the current, possibly already nudged, angle.
            val posI = blipPosition(angles, radii, i)
            for (j in 0 until i) {
                val posJ = blipPosition(angles, radii, j)
                val dx = posI.x - posJ.x
                val dy = posI.y - posJ.y
                val gap = kotlin.math.sqrt(dx * dx + dy * dy)
                // The gap limit is 22% of the width, for example 220 px at 1000 px wide. The first
                // neighbour found too close causes a push and ends the pass; a pass with no clash
                // changes nothing. After six pushes (about 210° in all) the blip keeps its
                // position even if still close.
                if (gap < minSep) {
                    // Push forward by 35°.
                    angles[i] += 0.6108652381980153
                    break
                }
            }
        }
    }
    // Final positions, relative to the centre, in the same order as devices.
    return devices.indices.map { blipPosition(angles, radii, it) }
}

/**
 * With screen y pointing down, a positive angle places the blip clockwise from the right-hand
 * side.
 */
private fun blipPosition(angles: List<Double>, radii: List<Float>, i: Int): Offset =
    Offset(
        (cos(angles[i]) * radii[i]).toFloat(),
        (sin(angles[i]) * radii[i]).toFloat(),
    )

@Composable
internal fun DeviceBlip(
    name: String,
    rssi: Int,
    onClick: () -> Unit,
) {
    // Level and colour come from the same RSSI, so the badge ring, glow and lit bars always agree.
    val level = signalLevel(rssi)
    val color = signalColor(level)
    // One infinite pulse; the glow ring scales up/out and fades.
    val pulse = rememberInfiniteTransition(label = "blipPulse")
    // A 1.7 s loop per card; each card has its own transition, so pulses are not synchronised.
    val t by pulse.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1700, easing = LinearEasing), RepeatMode.Restart),
        label = "pulse",
    )

    // Clipping before clickable keeps the touch feedback inside the rounded corners; badge and
    // label form one tap target.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // Glow ring behind the badge, scaling outward as it fades.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .graphicsLayer {
                        // The 56 dp ring grows to 98 dp at t = 1 while its alpha falls from 0.45
                        // to 0; it only shows past the 72 dp badge once t exceeds about 0.38.
                        scaleX = 1f + t * 0.75f
                        scaleY = 1f + t * 0.75f
                        alpha = (1f - t) * 0.45f
                    }
                    .clip(CircleShape)
                    .background(color),
            )
            // The device name doubles as the image's accessibility description.
            Image(
                painter = painterResource(R.drawable.acr1),
                contentDescription = name,
                modifier = Modifier
                    .size(72.dp)
                    .shadow(4.dp, CircleShape)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surface, CircleShape)
                    .border(2.5.dp, color, CircleShape),
            )
        }
        Spacer(modifier = Modifier.height(5.dp))
        // The label is capped at 104 dp wide, and the name is cut to one line with an ellipsis.
        Row(
            modifier = Modifier
                .widthIn(max = 104.dp)
                .shadow(2.dp, RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.92f), RoundedCornerShape(12.dp))
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
                .padding(horizontal = 7.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SignalBars(level = level, color = color)
            Spacer(modifier = Modifier.width(5.dp))
            AppText(
                name,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun SignalBars(level: Int, color: Color) {
    val muted = MaterialTheme.colorScheme.outlineVariant
    // Bottom alignment makes the 4, 6, 8 and 10 dp bars rise like a staircase.
    Row(modifier = Modifier.height(10.dp), verticalAlignment = Alignment.Bottom) {
        val heights = listOf(4.dp, 6.dp, 8.dp, 10.dp)
        // Every bar except the last gets 1.5 dp of space after it.
        heights.forEachIndexed { index, h ->
            Box(
                modifier = Modifier
                    .padding(end = if (index < heights.lastIndex) 1.5.dp else 0.dp)
                    .width(2.dp)
                    .height(h)
                    .clip(RoundedCornerShape(1.dp))
                    .background(if (index <= level) color else muted),
            )
        }
    }
}

// 0 = very weak, 1 = weak, 2 = good, 3 = strong
private fun signalLevel(rssi: Int): Int = when {
    // Bounds are inclusive: -60 gives 3, -65 gives 2, -80 gives 1 and -81 gives 0; SignalBars
    // lights bars with index up to the level, so level 0 still lights one bar and level 3 lights
    // all four.
    rssi >= -60 -> 3
    rssi >= -70 -> 2
    rssi >= -80 -> 1
    else -> 0
}

// Signal palette from the theme colours.
private fun signalColor(level: Int): Color = when (level) {
    // Any value outside 1..3, including 0, falls through to the poor colour.
    3 -> signalExcellent
    2 -> signalGood
    1 -> signalFair
    else -> signalPoor
}
