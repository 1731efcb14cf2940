/*
 * Returns each recording's id as Any so it can serve as an item key.
 */
package com.telvovex.app.presentation.screens.home

import com.telvovex.app.domain.model.RecordingFile

internal object RecordingIdKey : (RecordingFile) -> Any {
    override fun invoke(it: RecordingFile): Any {
        return it.id
    }
}
