/*
 * Builds a DataStore edit that saves the template's id as text under KEY_SUMMARIZE_TEMPLATE, so
 * any reader must convert it back.
 */
package com.telvovex.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

import com.telvovex.app.domain.model.PromptTemplate

internal fun summarizeTemplateIdEdit(template: PromptTemplate): suspend (MutablePreferences) -> Unit =
    { it[TranscriptionRepository.KEY_SUMMARIZE_TEMPLATE] = template.id.toString() }
