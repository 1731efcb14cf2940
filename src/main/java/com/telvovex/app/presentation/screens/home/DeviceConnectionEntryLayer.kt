/*
 * Graphics-layer block that always draws content at 96% opacity. When not expanded, it also shifts
 * the content 8 dp right, converted to pixels with the layer's density.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Dp

internal class DeviceConnectionEntryLayer(
    private val isExpanded: Boolean
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layerScope: GraphicsLayerScope) {
        layerScope.alpha = 0.96f
        layerScope.translationX = layerScope.run {
            Dp(if (isExpanded) 0f else 8f).toPx()
        }
    }
}
