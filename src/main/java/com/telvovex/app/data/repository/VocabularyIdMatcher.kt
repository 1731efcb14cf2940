/*
 * A predicate that accepts a hot-word vocabulary only when its vocabularyId equals the given
 * string exactly.
 */
package com.telvovex.app.data.repository

import com.telvovex.app.data.network.HotWordVocabulary

internal class VocabularyIdMatcher(private val vocabularyId: String) : (HotWordVocabulary) -> Boolean {
    override fun invoke(it: HotWordVocabulary): Boolean = it.vocabularyId == vocabularyId
}
