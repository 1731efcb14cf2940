/*
 * Returns the key of items[i]; an out-of-range index throws.
 */
package com.telvovex.app.presentation.screens.settings

class KeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
