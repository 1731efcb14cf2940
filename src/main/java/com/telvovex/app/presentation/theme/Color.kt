package com.telvovex.app.presentation.theme

import androidx.compose.ui.graphics.Color

/** Brand blue, the same as the launcher icon's background. */
val BrandBlue = Color(0xFF1E5EFF)

/** Success / connected indicator. */
val StatusSuccess = Color(0xFF34C759)

/** Signal strength palette, strongest to weakest (radar blips). */
val signalExcellent = Color(0xFF34C759)
val signalGood = Color(0xFF8BC34A)
val signalFair = Color(0xFFFF9800)
val signalPoor = Color(0xFFF44336)
