package com.telvovex.app.presentation.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.telvovex.app.presentation.localization.AppText

@Composable
fun PrivacyConsentDialog(
    onAgree: () -> Unit,
    onExit: () -> Unit,
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit
) {
    // Back press counts as exit, not a neutral dismiss. Tapping outside is ignored, so the dialog
    // closes only through the agree or exit callbacks.
    Dialog(
        onDismissRequest = onExit,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false
        )
    ) {
        // Height is capped at 600dp whatever the content length.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .heightIn(max = 600.dp),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp
        ) {
            PrivacyConsentDialogContent(
                onOpenTerms = onOpenTerms,
                onOpenPrivacy = onOpenPrivacy,
                onExit = onExit,
                onAgree = onAgree
            )
        }
    }
}

@Composable
private fun PermissionDescription(
    number: Int,
    title: String,
    description: String
) {
    // Renders as "1. Camera：description". The separator is a full-width colon with no following
    // space.
    AppText(
        text = "$number. $title：$description",
        style = MaterialTheme.typography.bodyMedium
    )
}
