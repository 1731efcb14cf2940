/*
 * Renders a Compose form for creating or editing a hotword table, keeping every field in local
 * remembered state until the user saves. Table data flows from loadTableDetail into
 * uiState.selectedTable and then into the local name, description, word list and default flag.
 * Text typed into the word box is split on ASCII or full-width commas and on line breaks into
 * removable chips, and any unfinished tail is added to a preview list. That preview is what
 * validateHotwordForm checks and what saveTable receives. When uiState.saveSuccess turns true,
 * clearSuccess is called and then onSaved.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

import com.telvovex.app.data.backend.BackendHotWord
import com.telvovex.app.presentation.localization.AppText

/**
 * A tableId of zero or less is treated as a new table: the title shows the create text, and
 * saveTable receives a null id.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun HotwordEditScreen(
    tableId: Long,
    onBackClick: () -> Unit,
    onSaved: () -> Unit,
    viewModel: HotwordViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    // These fields are held in remember, not in the view model, so they survive recomposition but
    // reset if the screen leaves composition.
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var hotWords by remember { mutableStateOf<List<BackendHotWord>>(emptyList()) }
    var currentInput by remember { mutableStateOf("") }
    var isDefault by remember { mutableStateOf(false) }
    var validationError by remember { mutableStateOf<String?>(null) }

    // Keyed on tableId, so the fetch runs again only when a different id is passed in.
    LaunchedEffect(tableId) { viewModel.loadTableDetail(tableId) }

    val selected = uiState.selectedTable
    // Keyed on the selected table, so every time the view model publishes a table, all local
    // fields are replaced, including unsaved edits, and the pending input is cleared. Null
    // description or word lists become empty, and only an isDefault value of 1 turns the switch
    // on.
    LaunchedEffect(selected) {
        val table = uiState.selectedTable
        if (table != null) {
            name = table.name
            description = table.description.orEmpty()
            hotWords = table.hotWords.orEmpty()
            currentInput = ""
            isDefault = table.isDefault == 1
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    AppText(
                        if (tableId <= 0L) "新增热词表" else if (uiState.selectedTable == null && uiState.isLoading) "加载中..." else "编辑热词表"
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBackClick) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it; validationError = null },
                label = { AppText("热词表名称") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.isLoading,
                singleLine = true
            )

            OutlinedTextField(
                value = description,
                onValueChange = { description = it; validationError = null },
                label = { AppText("描述（可选，App 仅展示）") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.isLoading,
                singleLine = true
            )

            if (hotWords.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Chips are removed by position. For example, tapping the second chip of [a,
                    // b, c] leaves [a, c]. This is unambiguous because the list is kept distinct
                    // by text.
                    hotWords.forEachIndexed { index, hw ->
                        InputChip(
                            selected = false,
                            onClick = { },
                            label = { AppText(hw.text) },
                            trailingIcon = {
                                IconButton(onClick = { hotWords = hotWords.filterIndexed { i, _ -> i != index } }, modifier = Modifier.size(18.dp)) {
                                    Icon(Icons.Default.Close, contentDescription = "删除热词")
                                }
                            }
                        )
                    }
                }
            }

            OutlinedTextField(
                value = currentInput,
                onValueChange = { input ->
                    validationError = null
                    // Once a separator is typed, completed entries become hot words and the last part stays in the input
                    val sep = listOf(",", "，", "\n", "\r\n")
                    val detectedSep = sep.firstOrNull { input.contains(it) }
                    if (detectedSep != null) {
                        // The input is split on all separators at once, so mixed separators work,
                        // and only the last part is treated as unfinished. For example, "a，b，c"
                        // adds a and b and leaves c in the box, while "apple," adds apple and
                        // empties the box.
                        val parts = input.split(*sep.toTypedArray())
                        val newWords = parts.dropLast(1).map { it.trim() }
                            .filter { it.isNotBlank() }
                            .map { text -> BackendHotWord(text, 5, lang = if (text.any { it.code in 0x4E00..0x9FFF }) "zh" else "en") }
                        // distinctBy keeps the first occurrence of each exact, case-sensitive
                        // text, so a word that already exists keeps its earlier chip and position.
                        hotWords = (hotWords + newWords).distinctBy { it.text }
                        // Trimming the tail means spaces typed right after a separator are dropped
                        // while the user keeps typing.
                        currentInput = parts.last().trim()
                    } else {
                        currentInput = input
                    }
                },
                label = { AppText("输入热词（逗号分隔，自动标签为5）") },
                placeholder = { AppText("例如：热词一，热词二") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                enabled = !uiState.isLoading,
                minLines = 4
            )

            // The preview is recomputed only when the chips or the input change. If the input
            // holds non-blank text, that text is appended as one more word, using the same value
            // of 5 and the same lang rule as the chips.
            val preview = remember(hotWords, currentInput) {
                if (currentInput.trim().isNotBlank()) {
                    hotWords + listOf(
                        BackendHotWord(
                            currentInput.trim(),
                            5,
                            lang = if (currentInput.trim().any { it.code in 0x4E00..0x9FFF }) "zh" else "en"
                        )
                    )
                } else hotWords
            }
            // This count includes the unfinished input, so it matches what the save button would
            // send.
            AppText("已解析 ${preview.size} 个热词", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                AppText("设为默认热词表", style = MaterialTheme.typography.bodyLarge)
                // Toggling the switch clears the local validation message, as every other edit
                // does.
                Switch(checked = isDefault, onCheckedChange = { isDefault = it; validationError = null }, enabled = !uiState.isLoading)
            }

            validationError?.let { AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // The view model's error is shown separately, below the local validation message.
            uiState.error?.let { AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

            Spacer(modifier = Modifier.weight(1f))

            // The preview is saved rather than hotWords alone, so text left in the box without a
            // trailing separator is still saved. A blank description is sent as null, and an id is
            // sent only when it is positive.
            Button(
                onClick = {
                    val finalWords = preview
                    val error = validateHotwordForm(name, finalWords)
                    validationError = error
                    if (error != null) return@Button
                    viewModel.saveTable(
                        id = tableId.takeIf { it > 0L },
                        name = name,
                        description = description.takeIf { it.isNotBlank() },
                        hotWords = finalWords,
                        setDefault = isDefault
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.isLoading
            ) {
                // While isLoading is true, the button and every input are disabled and a spinner
                // is shown.
                if (uiState.isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.width(8.dp)); AppText("保存中...")
                } else {
                    AppText("保存")
                }
            }
        }
    }

    // The effect runs whenever saveSuccess becomes true and this block enters composition.
    // clearSuccess runs first so the flag resets and the block leaves composition, then onSaved
    // navigates away.
    if (uiState.saveSuccess) {
        LaunchedEffect(Unit) {
            viewModel.clearSuccess()
            onSaved()
        }
    }
}

/**
 * Returns the first failing message, or null when the form is valid. The name is checked first, so
 * a whitespace-only name with no words reports the name error. The word list only needs to be
 * non-empty, because entries were already trimmed and blank ones filtered out when they were
 * parsed.
 */
fun validateHotwordForm(name: String, hotWords: List<BackendHotWord>): String? {
    if (name.isBlank()) return "热词表名称不能为空"
    if (hotWords.isEmpty()) return "请至少输入一个热词"
    return null
}
