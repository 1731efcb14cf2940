/*
 * Turns the hot-word input text into new words for the add callback, then always clears the input.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * SettingsScreen.kt 中 HotWordManageDialog 添加热词回调。
 */
internal class HotWordAddAction(
    private val onAddWords: (List<String>) -> Unit,
    private val inputText: MutableState<String>,
    private val hotWordWords: List<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Splits on newline, comma or full-width comma, trims, and drops blanks and words already
        // in the list, so "a, b，a" with a already listed yields [b].
        val words = inputText.value
            .split("\n", ",", "，")
            .map(String::trim)
            .filter(String::isNotBlank)
            .filter { it !in hotWordWords }
        if (words.isNotEmpty()) {
            onAddWords(words)
        }
        inputText.value = ""
    }
}
