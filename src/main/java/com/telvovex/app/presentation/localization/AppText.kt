package com.telvovex.app.presentation.localization

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/**
 * A Material3 Text whose text goes through UiTranslator first. translate = false (or its other
 * name, localize = false) shows user content such as names and hotwords as written. animated
 * pulses the text's opacity, for placeholder labels that ask for attention.
 */
@Composable
fun AppText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
    translate: Boolean = true,
    localize: Boolean = true,
    animated: Boolean = false,
) {
    val shown = if (translate && localize) localizedText(text) else text
    val pulse = if (animated) {
        rememberInfiniteTransition(label = "AppText").animateFloat(
            initialValue = 1f,
            targetValue = 0.4f,
            animationSpec = infiniteRepeatable(tween(durationMillis = 900), RepeatMode.Reverse),
            label = "AppTextAlpha",
        ).value
    } else {
        1f
    }
    Text(
        text = shown,
        modifier = if (animated) modifier.alpha(pulse) else modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        letterSpacing = letterSpacing,
        textAlign = textAlign,
        overflow = overflow,
        maxLines = maxLines,
        style = style,
    )
}

/**
 * The text as the current app language shows it, for strings that are not drawn by AppText
 * (content descriptions, labels built into other strings).
 */
@Composable
fun localizedText(text: String): String {
    val context = LocalContext.current
    return remember(context, text) { UiTranslator.translate(context, text) }
}

/** `"保存".localizedText()`: the same as localizedText("保存"). */
@JvmName("localizedTextOf")
@Composable
fun String.localizedText(): String = localizedText(this)
