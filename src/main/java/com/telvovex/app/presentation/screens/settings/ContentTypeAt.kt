/*
 * Returns the content type of items[i]; an out-of-range index throws.
 */
package com.telvovex.app.presentation.screens.settings

class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
