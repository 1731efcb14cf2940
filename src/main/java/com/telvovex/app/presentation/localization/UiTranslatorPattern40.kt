/*
 * Builds the English delete confirmation for a template, wrapping the name captured between the
 * corner brackets in double quotes, or returns null.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern40 : (String) -> String? {
    override fun invoke(text: String): String? {
        val match = Regex("^确定要删除「(.+)」模板吗？此操作不可撤销。$").matchEntire(text) ?: return null
        val name = match.groupValues[1]
        return "Delete the \"$name\" template? This action cannot be undone."
    }

}
