/*
 * Paints the home screen's search backdrop as a drawing lambda. It first fills the whole area with
 * a vertical gradient from the scheme's surface color to a faint secondary tint, then draws an
 * accent glow on top.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class BleSearchBackdrop(
    private val scheme: ColorScheme,
    private val accent: Color
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        drawScope.drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(
                    scheme.surface,
                    scheme.secondary.copy(alpha = 0.05f)
                )
            )
        )

        // Soft accent glow slightly above the vertical middle
        val center = Offset(
            x = drawScope.size.width * 0.5f,
            y = drawScope.size.height * 0.42f
        )
        // The radius is 62% of the shorter side. On a 400×800 area, the glow is centred at (200,
        // 336) with a radius of 248 px.
        drawScope.drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    accent.copy(alpha = 0.18f),
                    accent.copy(alpha = 0.05f),
                    Color.Transparent
                ),
                center = center
            ),
            radius = drawScope.size.minDimension * 0.62f,
            center = center
        )
    }
}
