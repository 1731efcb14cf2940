/*
 * The settings list building blocks shared by the account and settings screens: a section header,
 * a card that groups rows, the rows themselves and the divider between them.
 */
package com.telvovex.app.presentation.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.telvovex.app.presentation.localization.AppText

/** A titled block of the settings list; the title is translated like any UI literal. */
@Composable
fun SettingsSectionHeader(title: String, modifier: Modifier = Modifier) {
    AppText(
        text = title,
        modifier = modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 8.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** A rounded card holding a column of settings rows. */
@Composable
fun SettingsGroupCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(content = content)
    }
}

/** The thin line between two rows of a group, indented past the row icons. */
@Composable
fun SettingsGroupDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 56.dp),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/**
 * A tappable row: tinted icon, title with an optional subtitle, an optional value and an arrow.
 * destructive draws the title in the error colour.
 */
@Composable
fun SettingsClickItem(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    onClick: () -> Unit,
    subtitle: String? = null,
    value: String? = null,
    destructive: Boolean = false,
) {
    SettingsRow(
        icon = icon,
        iconTint = iconTint,
        title = title,
        subtitle = subtitle,
        onClick = onClick,
        titleColor = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
    ) {
        if (value != null) SettingsValueTrailing(value = value)
        SettingsArrow()
    }
}

/** A row that only shows a value, e.g. the app version. */
@Composable
fun SettingsInfoItem(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    value: String,
) {
    SettingsRow(icon = icon, iconTint = iconTint, title = title, onClick = null) {
        SettingsValueTrailing(value = value)
    }
}

/**
 * A row with an icon. A null onClick (or enabled = false) makes it inert; the arrow shows only
 * on a row that can be tapped. trailing sits before progress, which sits before the arrow.
 */
@Composable
fun IconSettingsItem(
    icon: ImageVector,
    title: String,
    onClick: (() -> Unit)?,
    subtitle: String? = null,
    iconTint: Color = MaterialTheme.colorScheme.primary,
    titleColor: Color = MaterialTheme.colorScheme.onSurface,
    titleStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    showArrow: Boolean = true,
    enabled: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
    progress: (@Composable () -> Unit)? = null,
) {
    SettingsRow(
        icon = icon,
        iconTint = iconTint,
        title = title,
        subtitle = subtitle,
        onClick = onClick?.takeIf { enabled },
        titleColor = titleColor,
        titleStyle = titleStyle,
        modifier = if (enabled) Modifier else Modifier.alpha(0.38f),
    ) {
        trailing?.invoke()
        progress?.invoke()
        if (showArrow && onClick != null && enabled) SettingsArrow()
    }
}

/** A row without an icon: title on the left, the caller's trailing content on the right. */
@Composable
fun SettingsItem(
    title: String,
    onClick: (() -> Unit)?,
    trailing: @Composable () -> Unit,
) {
    SettingsRow(icon = null, iconTint = Color.Unspecified, title = title, onClick = onClick) {
        trailing()
    }
}

/** The value at the end of a row; isMuted greys it out (a fallback rather than a choice). */
@Composable
fun SettingsValueTrailing(value: String, isMuted: Boolean = false) {
    AppText(
        text = value,
        style = MaterialTheme.typography.bodyMedium,
        color = if (isMuted) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
    )
}

@Composable
private fun SettingsArrow() {
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.outline,
    )
}

@Composable
private fun SettingsRow(
    icon: ImageVector?,
    iconTint: Color,
    title: String,
    onClick: (() -> Unit)?,
    subtitle: String? = null,
    titleColor: Color = MaterialTheme.colorScheme.onSurface,
    titleStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    modifier: Modifier = Modifier,
    end: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(24.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            AppText(text = title, style = titleStyle, color = titleColor)
            if (subtitle != null) {
                AppText(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        end()
    }
}
