/*
 * Renders four settings rows separated by dividers: language, user agreement, privacy policy and
 * complaint. The language row only sets showLanguageDialog when clicked, and shows the current
 * choice through LanguageValueContent as its trailing content. The two legal rows wrap the given
 * context in action objects that open configured URLs. The complaint row passes the caller's
 * callback through unchanged.
 */
package com.telvovex.app.presentation.screens.account

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.telvovex.app.presentation.components.IconSettingsItem
import com.telvovex.app.presentation.components.SettingsGroupDivider

/** Language / legal links / complaint. */
@Composable
internal fun ColumnScope.AccountSettingsGroupContent(
    context: Context,
    showLanguageDialog: MutableState<Boolean>,
    onComplaintClick: () -> Unit,
) {
    // Remembered on the holder, so the language row gets the same click object on every
    // recomposition.
    val openLanguageDialog =
        remember(showLanguageDialog) {
            OpenLanguageDialogAction(showLanguageDialog)
        }
    IconSettingsItem(
        icon = Icons.Default.Language,
        title = "语言",
        onClick = openLanguageDialog,
        iconTint = MaterialTheme.colorScheme.outline,
        trailing = { LanguageValueContent(context) },
    )
    SettingsGroupDivider()
    // Unlike the language action, this one and the privacy action are not remembered, so a new
    // instance is built on each recomposition.
    IconSettingsItem(
        icon = Icons.Default.Description,
        title = "用户协议",
        onClick = OpenTermsAction(context),
        iconTint = MaterialTheme.colorScheme.outline,
    )
    SettingsGroupDivider()
    IconSettingsItem(
        icon = Icons.Default.PrivacyTip,
        title = "隐私政策",
        onClick = OpenPrivacyAction(context),
        iconTint = MaterialTheme.colorScheme.outline,
    )
    SettingsGroupDivider()
    IconSettingsItem(
        icon = Icons.Default.Flag,
        title = "投诉举报",
        subtitle = "提交投诉并查看处理进度",
        onClick = onComplaintClick,
        iconTint = MaterialTheme.colorScheme.outline,
    )
}
