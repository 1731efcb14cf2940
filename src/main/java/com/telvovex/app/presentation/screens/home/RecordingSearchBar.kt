/*
 * Renders a stateless search field whose text belongs to the caller: the value shown is always the
 * query passed in.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.telvovex.app.presentation.localization.AppText

/**
 * The recordings search field: every edit goes to [onQueryChange], the keyboard's search key to
 * [onSearch]; the clear button empties the query.
 */
@Composable
internal fun RecordingSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: (String) -> Unit
) {
    // Every keystroke goes out through onQueryChange, and the field only changes when the caller
    // passes a new query back.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        placeholder = { AppText("搜索录音标题或文件名") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = if (query.isNotEmpty()) {
            { IconButton(onClick = { onQueryChange("") }, content = HomeScreenSlots.lambda_10) }
        } else {
            // A null slot removes the trailing icon entirely while the query is empty.
            null
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch(query) })
    )
}
