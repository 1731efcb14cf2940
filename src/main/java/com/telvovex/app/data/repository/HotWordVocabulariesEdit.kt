/*
 * Builds a DataStore edit that stores the given JSON string under KEY_HOT_WORD_VOCABULARIES,
 * overwriting any earlier value.
 */
package com.telvovex.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun hotWordVocabulariesEdit(json: String): suspend (MutablePreferences) -> Unit =
    { it[TranscriptionRepository.KEY_HOT_WORD_VOCABULARIES] = json }
