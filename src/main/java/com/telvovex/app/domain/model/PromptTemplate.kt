/*
 * Holds a prompt template's text and metadata, defaulting to a USER markdown template with no
 * source, description or sort order.
 */
package com.telvovex.app.domain.model

data class PromptTemplate(
    val id: Long,
    val name: String,
    val content: String,
    val isDefault: Boolean = false,
    val description: String? = null,
    val templateType: TemplateType = TemplateType.USER,
    val sourceTemplateId: Long? = null,
    val promptFormat: String = "markdown",
    val sortOrder: Int? = null
) {
    /**
     * Recomputed from templateType on each read, so it never disagrees with it; a template built
     * with the defaults reports false.
     */
    val isSystem: Boolean
        get() = templateType == TemplateType.SYSTEM
}
