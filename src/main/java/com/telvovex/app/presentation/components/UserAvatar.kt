/*
 * Draws a circular avatar on a primary-coloured background. It shows the remote image while the
 * URL is non-blank and has not failed to load; otherwise it shows either the name's first
 * character or a person icon. An image load error sets a remembered flag, which recomposes the box
 * into that fallback.
 */
package com.telvovex.app.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.localization.localizedText

@Composable
fun UserAvatar(
    avatarUrl: String?,
    displayName: String,
    modifier: Modifier = Modifier,
    size: Dp = 32.dp,
    showInitial: Boolean = false
) {
    // Blank or whitespace-only URLs count as absent, so they skip the image load and go straight
    // to the fallback.
    val normalizedUrl = avatarUrl?.takeIf { it.isNotBlank() }
    // Keyed on the URL, so a new address gets a fresh load attempt instead of inheriting an
    // earlier failure.
    val loadFailed = remember(normalizedUrl) { mutableStateOf(false) }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center
    ) {
        if (normalizedUrl != null && !loadFailed.value) {
            AsyncImage(
                model = normalizedUrl,
                contentDescription = localizedText("用户头像"),
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
                onError = { loadFailed.value = true }
            )
        } else if (showInitial) {
            // Only the first character is used, uppercased; for example "anna" shows "A", and an
            // empty name shows "U".
            val initial = displayName.firstOrNull()?.toString()?.uppercase() ?: "U"
            AppText(
                text = initial,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold
            )
        } else {
            // The icon is sized to 62% of the circle; for example, the default 32.dp gives about
            // 19.84.dp, leaving a margin inside the clipped circle.
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = localizedText("用户头像"),
                modifier = Modifier.size(size * 0.62f),
                tint = MaterialTheme.colorScheme.onPrimary
            )
        }
    }
}
