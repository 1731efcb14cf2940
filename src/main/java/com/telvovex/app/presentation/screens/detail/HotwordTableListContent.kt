/*
 * Fills a lazy list for choosing a hotword table: a fixed default row, then one row per option
 * whose id parses as a Long. Any row's click reports the choice via onHotwordTableChange, then
 * closes the dialog through showHotwordDialog.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.telvovex.app.data.network.HotWordVocabulary

internal class HotwordTableListContent(
    private val hotwordOptions: List<HotWordVocabulary>,
    private val selectedHotwordTableId: Long?,
    private val onHotwordTableChange: (Long?) -> Unit,
    private val showHotwordDialog: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyListScope: LazyListScope) {
        // Null stands for the backend default, so this row is selected only when
        // selectedHotwordTableId is null.
        lazyListScope.item(key = "backend-default") {
            HotwordSelectionRow(
                title = "使用默认热词表",
                subtitle = "由后台选择当前默认热词表",
                selected = (selectedHotwordTableId == null),
                onClick = {
                    onHotwordTableChange(null)
                    showHotwordDialog.value = false
                }
            )
        }
        lazyListScope.items(
            count = hotwordOptions.size,
            key = { index ->
                hotwordOptions.get(index).vocabularyId
            },
        ) { index ->

            val option = hotwordOptions.get(index)

            // Tables whose id is not numeric are not listed
            val tableId = option.vocabularyId.toLongOrNull()

            // The keyed slot is still emitted, just empty.
            if (tableId == null) {
                return@items
            }

            HotwordSelectionRow(
                title = option.name,

                subtitle = buildString {

                    // For example, 120 words on the default table gives "120 个热词 · 当前默认".
                    append("${option.wordCount} 个热词")

                    if (option.isDefault) {
                        append(" · 当前默认")
                    }
                },

                selected = (selectedHotwordTableId == tableId),

                onClick = {
                    onHotwordTableChange(tableId)
                    showHotwordDialog.value = false
                }
            )
        }
    }
}
