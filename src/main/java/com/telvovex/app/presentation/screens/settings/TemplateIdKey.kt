/*
 * Maps a template to its numeric id for use as a per-item key.
 */
package com.telvovex.app.presentation.screens.settings

import com.telvovex.app.domain.model.PromptTemplate

object TemplateIdKey : (PromptTemplate) -> Long {
    override fun invoke(item: PromptTemplate): Long = item.id
}
