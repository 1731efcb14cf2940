/*
 * Draws a settings icon button and a rounded account chip inside a row scope, reading the shared
 * home UI state on each recomposition. The chip shows an avatar, an 8 dp gap and a name label.
 * Both click handlers come from the constructor, so this class only lays out content and forwards
 * taps.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telvovex.app.presentation.components.UserAvatar
import com.telvovex.app.presentation.localization.AppText

import kotlin.text.isBlank

// Top app bar actions: settings button followed by the clickable account chip.
internal class HomeTopBarActions(
    private val onSettingsClick: () -> Unit,
    private val onAccountClick: () -> Unit,
    private val uiState: State<HomeUiState>
) {
    /**
     * Declared as a RowScope extension, so callers must invoke it with a row scope as receiver.
     */
    @Composable
    operator fun RowScope.invoke() {
        IconButton(
            onClick = onSettingsClick,
            content = HomeScreenSlots.lambda_1
        )
        // The clip comes before clickable so the click ripple keeps the medium shape. The padding
        // comes after clickable so the padded area also takes taps.
        Row(
            Modifier
                .clip(MaterialTheme.shapes.medium)
                .clickable(onClick = onAccountClick)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            UserAvatar(
                avatarUrl = uiState.value.userAvatarUrl,
                displayName = uiState.value.userName,
                size = 32.dp
            )
            Spacer(Modifier.width(8.dp))
            // The fallback label is used when the user is logged out or the name is blank. For
            // example, a logged-in user named "  " still sees the fallback.
            val text = if (!uiState.value.isLoggedIn
                || uiState.value.userName.isBlank())
                "未登录"
            else
                uiState.value.userName
            // This uses the same condition as the label, so only the fallback text is animated and
            // a real user name is shown still.
            val withAnimation = !uiState.value.isLoggedIn
                || uiState.value.userName.isBlank()
            val titleSmall = MaterialTheme.typography.bodyMedium
            
            AppText(
                text,
                style = titleSmall,
                fontWeight = FontWeight.Medium,
                animated = withAnimation
            )
        }
    }
}
