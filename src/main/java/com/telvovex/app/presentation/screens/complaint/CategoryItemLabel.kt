/*
 * Renders one category as text, through the same categoryLabel mapping the picker field uses.
 */
package com.telvovex.app.presentation.screens.complaint

import androidx.compose.runtime.Composable
import com.telvovex.app.domain.model.ComplaintCategory
import com.telvovex.app.presentation.localization.AppText

internal class CategoryItemLabel(private val item: ComplaintCategory) {

    @Composable
    operator fun invoke() = AppText(categoryLabel(item))
}
