/*
 * Keeps the user's hot-word vocabularies as a JSON list in DataStore and keeps that local list in
 * step with the remote side. Numeric vocabulary IDs go to the backend hotword-table API and other
 * IDs go to HotWordService. Update and delete first change the remote table, then rewrite the
 * local list through the load/save helpers. Private converters turn plain word lists into backend
 * hot words and backend tables back into local vocabularies.
 */
package com.telvovex.app.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendCreateHotwordTableRequest
import com.telvovex.app.data.backend.BackendHotWord
import com.telvovex.app.data.backend.BackendHotwordTable
import com.telvovex.app.data.network.HotWordService
import com.telvovex.app.data.network.HotWordVocabulary
import com.telvovex.app.domain.repository.ITranscriptionRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/** 转写处理与热词表管理。 */

@Singleton
open class TranscriptionRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val backendApiClient: BackendApiClient,
    private val hotWordService: HotWordService
) : ITranscriptionRepository {

    companion object {
        /**
         * The whole vocabulary list is kept as one JSON string under this key, so every change
         * reads, edits and rewrites the full list.
         */
        private val KEY_HOT_WORD_VOCABULARIES = stringPreferencesKey("hot_word_vocabularies")
        private val gson = Gson()
    }

    /**
     * Returns false only when the ID is not in the local list. For a numeric ID it updates the
     * backend table, marks it as default and replaces the local entry. For any other ID it creates
     * a new vocabulary from the name and words.
     */
    suspend fun updateVocabularyWords(vocabularyId: String, newName: String, words: List<String>): Boolean {
        val existingList = getLocalVocabularyList()
        existingList.find { it.vocabularyId == vocabularyId } ?: return false
        vocabularyId.toLongOrNull()?.let { backendId ->
            val request = BackendCreateHotwordTableRequest(newName, null, true, words.toBackendHotWords())
            val table = backendApiClient.updateHotwordTable(backendId, request)
            backendApiClient.setHotwordTableAsDefault(backendId)
            val newList = existingList.map {
                // The words passed in are the fallback if the response has no hot words.
                if (it.vocabularyId == vocabularyId) table.toHotWordVocabulary(words) else it
            }
            saveLocalVocabularyList(newList)
            return true
        }

        // 非后端 ID：按新名称和词表重新创建
        createHotWordVocabulary(newName, words)
        return true
    }

    // ==================== 热词表管理 (CRUD闭环) ====================
    
    override suspend fun deleteHotWordVocabulary(vocabularyId: String) {
        // 1. 删除远端热词表（旧版接口失败时忽略）
        val backendId = vocabularyId.toLongOrNull()
        // An exception from the backend delete is not caught, so it propagates and the local entry
        // stays.
        if (backendId != null) {
            backendApiClient.deleteHotwordTable(backendId)
        } else {
            // Failures from the legacy service are swallowed so the local entry is still removed.
            runCatching {
                hotWordService.deleteVocabulary(vocabularyId)
            }
        }

        // 2. 删除本地存储
        val currentList = getLocalVocabularyList().toMutableList()
        currentList.removeAll { it.vocabularyId == vocabularyId }
        saveLocalVocabularyList(currentList)

        // 3. 如果删除了当前选中的热词表，清除主设置
        val currentSelectedId = getHotWordVocabularyId()
        // Reset the selection so it no longer points at a vocabulary that was just removed.
        if (currentSelectedId == vocabularyId) {
            setHotWordVocabulary("")
        }
    }

    // ==================== Local Storage Helpers ====================

    private suspend fun getLocalVocabularyList(): List<HotWordVocabulary> {
        val prefs = context.dataStore.data.first()
        val storedValue = prefs[KEY_HOT_WORD_VOCABULARIES] ?: ""
        if (storedValue.isBlank()) {
            return emptyList()
        }
        // Any parse error yields an empty list. Gson can leave words null despite the Kotlin type,
        // so null word lists are replaced with empty lists.
        return runCatching {
            val type = object : TypeToken<List<HotWordVocabulary>>() {}.type
            val list: List<HotWordVocabulary> = gson.fromJson(storedValue, type)
            val normalizedList = list.map { vocabulary ->
                if (vocabulary.words == null) vocabulary.copy(words = emptyList()) else vocabulary
            }
            // Written back only when some entry had null words, so later reads find normalized
            // data and skip the rewrite.
            if (normalizedList.any { it.words.isNullOrEmpty() } && list.any { it.words == null }) {
                saveLocalVocabularyList(normalizedList)
            }
            normalizedList
        }.getOrDefault(emptyList())
    }

    private suspend fun saveLocalVocabularyList(list: List<HotWordVocabulary>) {
        val storedValue = gson.toJson(list)
        context.dataStore.edit { prefs ->
            prefs[KEY_HOT_WORD_VOCABULARIES] = storedValue
        }
    }

    /**
     * Example: ["  你好 ", "hi", "hi", ""] becomes 你好 tagged "zh" and hi tagged "en", each with
     * weight 5. At most 500 words are kept, counted after trimming and dedup. A word counts as
     * "zh" if any character is in the CJK Unified Ideographs block.
     */
    private fun List<String>.toBackendHotWords(): List<BackendHotWord> =
        map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(500)
            .map { word -> BackendHotWord(word, 5, if (word.any { it.code in 0x4E00..0x9FFF }) "zh" else "en") }

    private fun BackendHotwordTable.toHotWordVocabulary(fallbackWords: List<String> = emptyList()): HotWordVocabulary {
        // Null or empty hot words from the server fall back to the caller's words. The server
        // count wins over the list size when it is present.
        val resolvedWords = hotWords?.map { it.text }.orEmpty().ifEmpty { fallbackWords }
        return HotWordVocabulary(
            vocabularyId = id.toString(),
            name = name,
            modelName = "volcengine_doubao_2_0",
            wordCount = hotWordCount ?: resolvedWords.size,
            words = resolvedWords,
            isDefault = isDefault == 1
        )
    }
}
