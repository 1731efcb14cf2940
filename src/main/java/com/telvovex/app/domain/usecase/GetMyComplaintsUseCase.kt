/*
 * Loads one page of complaints through the repository's getMine call, passing page and page size
 * through unchanged.
 */
package com.telvovex.app.domain.usecase

import com.telvovex.app.domain.model.ComplaintPage
import com.telvovex.app.domain.repository.IComplaintRepository
import javax.inject.Inject

class GetMyComplaintsUseCase @Inject constructor(
    private val repository: IComplaintRepository
) {
    suspend operator fun invoke(page: Int, pageSize: Int): ComplaintPage =
        repository.getMine(page, pageSize)
}
