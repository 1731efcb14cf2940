/*
 * Fetches one complaint report by handing the id straight to the complaint repository.
 */
package com.telvovex.app.domain.usecase

import com.telvovex.app.domain.model.ComplaintReport
import com.telvovex.app.domain.repository.IComplaintRepository
import javax.inject.Inject

class GetComplaintDetailUseCase @Inject constructor(
    private val repository: IComplaintRepository
) {
    suspend operator fun invoke(id: Long): ComplaintReport = repository.getDetail(id)
}
