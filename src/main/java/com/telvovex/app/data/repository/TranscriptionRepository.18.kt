package com.telvovex.app.data.repository

import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendCreateHotwordTableRequest
import com.telvovex.app.data.network.HotWordService
import com.telvovex.app.data.network.HotWordVocabulary
import com.telvovex.app.domain.repository.ITranscriptionRepository
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
open class TranscriptionRepository @Inject constructor(
    internal val backendApiClient: BackendApiClient,
    private val hotWordService: HotWordService
) : ITranscriptionRepository {
    companion object {
    }

    /**
     * Creates the table on the backend first, so a failing backend call throws and leaves the
     * local list unchanged. The caller's words are passed as the fallback word list, and the new
     * id is selected before it is returned.
     */
    override suspend fun createHotWordVocabulary(name: String, words: List<String>): String {
        val created = backendApiClient.createHotwordTable(
            BackendCreateHotwordTableRequest(
                name,
                null,
                true,
                toBackendHotWords(words)
            )
        )
        val vocabularyId = created.id.toString()
        val list = getLocalVocabularyList().toMutableList()
        // Drops any entry that already has this id before adding the new one, so the local list
        // holds each id only once.
        list.removeAll { it.vocabularyId == vocabularyId }
        list.add(created.toHotWordVocabulary(fallbackWords = words))
        saveLocalVocabularyList(list)
        setHotWordVocabulary(vocabularyId)
        return vocabularyId
    }

    override suspend fun listHotWordVocabulary(): List<HotWordVocabulary> {
        // Asks the backend for the first page of at most 100 tables. On success, the saved local
        // list becomes exactly that page. On any failure, the last saved local list is returned.
        return runCatching {
            backendApiClient.getHotwordTables(page = 1, size = 100).list.map { it.toHotWordVocabulary() }.also {
                saveLocalVocabularyList(it)
            }
        }.getOrElse {
            getLocalVocabularyList()
        }
    }

    // Numeric ids are backend hot word tables; other ids are looked up through the hot word service.
    suspend fun getVocabularyWords(vocabularyId: String): List<String> {
        // An id such as "42" takes the backend branch. An id such as "abc" skips it and goes to
        // the local lookup below.
        vocabularyId.toLongOrNull()?.let { backendId ->
            runCatching {
                val detail = backendApiClient.getHotwordTableDetail(backendId).toHotWordVocabulary()
                val list = getLocalVocabularyList().toMutableList()
                list.removeAll { it.vocabularyId == vocabularyId }
                list.add(detail)
                saveLocalVocabularyList(list)
                detail.safeWords
            }.getOrNull()?.let { return it }
            // Reached only when the backend detail call failed. It returns the cached words for
            // this id, or an empty list if there are none.
            return getLocalVocabularyList().firstOrNull { it.vocabularyId == vocabularyId }?.safeWords ?: emptyList()
        }
        val localList = getLocalVocabularyList()
        // A non-numeric id missing from the local list returns empty without querying the service.
        val cached = localList.firstOrNull { it.vocabularyId == vocabularyId } ?: return emptyList()
        if (cached.safeWords.isNotEmpty()) return cached.safeWords
        return runCatching {
            val words = hotWordService.queryVocabulary(vocabularyId)
            // Rewrites only the matching entry's count and words, keeping the list order. If the
            // query fails, the cache is left as it was and an empty list is returned.
            saveLocalVocabularyList(localList.map { vocabulary ->
                if (vocabulary.vocabularyId == vocabularyId) vocabulary.copy(wordCount = words.size, safeWords = words) else vocabulary
            })
            words
        }.getOrDefault(emptyList())
    }

}
