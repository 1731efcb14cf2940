/*
 * Formats an OtaUpdateItem as its chipLabel, one space, then its version.
 */
package com.telvovex.app.presentation.screens.settings

import com.telvovex.app.data.ota.OtaUpdateItem

private class OtaUpdateVersionText : (OtaUpdateItem) -> CharSequence {
    override fun invoke(it: OtaUpdateItem): CharSequence {
        return "${it.chipLabel} ${it.version}"
    }
}
