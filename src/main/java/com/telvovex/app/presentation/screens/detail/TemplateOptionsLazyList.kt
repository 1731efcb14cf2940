package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.telvovex.app.data.repository.ModelOption

/**
 * Declares the selectable template options as items of the LazyColumn.
 *
 * Each item is keyed by the option's `code` and rendered via [TemplateOptionItem] with the
 * option list, the `onTemplateChange` selection callback, the [showTemplateDialog]
 * dismiss flag, and the current template ID.
 */
internal class TemplateOptionsLazyList(
    private val templateOptions: List<ModelOption>,
    private val onTemplateChange: (String, String) -> Unit,
    private val showTemplateDialog: MutableState<Boolean>,
    private val currentTemplateId: String,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Count, key and content type all read `templateOptions`, so keys stay aligned with the
        // indices that item content receives.
        scope.items(
            count = templateOptions.size,
            key = ItemKeyLookup(TemplateOptionCode, templateOptions),
            contentType = ContentTypeLookup(NullContentType, templateOptions),
        ) { i ->
            TemplateOptionItem(templateOptions, onTemplateChange, showTemplateDialog, currentTemplateId)(this, i)
        }
    }
}
