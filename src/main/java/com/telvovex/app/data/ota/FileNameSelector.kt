/*
 * Returns a file's name, its last path segment, for use as a selector function.
 */
package com.telvovex.app.data.ota

import java.io.File

internal object FileNameSelector : (File) -> CharSequence {
    override fun invoke(file: File): CharSequence = file.name
}
