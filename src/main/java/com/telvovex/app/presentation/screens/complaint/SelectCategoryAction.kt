/*
 * Click action for one menu row: it stores that row's category as the selection and then collapses
 * the menu.
 */
package com.telvovex.app.presentation.screens.complaint

import androidx.compose.runtime.MutableState
import com.telvovex.app.domain.model.ComplaintCategory

internal class SelectCategoryAction(
    private val item: ComplaintCategory,
    private val category: MutableState<ComplaintCategory>,
    private val categoryExpanded: MutableState<Boolean>,
) : () -> Unit {
    /**
     * run returns Unit here, matching the () -> Unit signature.
     */
    override fun invoke(): Unit = run {
        category.value = item
        categoryExpanded.value = false
    }
}
