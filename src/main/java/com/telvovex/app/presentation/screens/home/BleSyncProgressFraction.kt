/*
 * Turns a whole percent into a fraction: 45 gives 0.45f, unclamped.
 */
package com.telvovex.app.presentation.screens.home

internal class BleSyncProgressFraction(
    private val progress: Int
) : () -> Float {
    override fun invoke(): Float {
        return progress / 100f
    }
}
