/*
 * Fills the submit button's row with either a small progress spinner or the submit label,
 * depending on isSubmitting.
 */
package com.telvovex.app.presentation.screens.complaint

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovex.app.presentation.localization.AppText

/**
 * isSubmitting is a plain Boolean fixed at construction, so the content switches only when an
 * instance is built with the new value.
 */
private class SubmitButtonContent(private val isSubmitting: Boolean) {

    @Composable
    fun RowScope.Content() {
        if (isSubmitting) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
        } else {
            AppText("提交")
        }
    }
}
