/*
 * Submits a complaint through the repository and returns the resulting report, and any exception
 * from the repository passes straight to the caller.
 */
package com.telvovex.app.domain.usecase

import com.telvovex.app.domain.model.ComplaintReport
import com.telvovex.app.domain.model.ComplaintSubmission
import com.telvovex.app.domain.repository.IComplaintRepository
import javax.inject.Inject

class SubmitComplaintUseCase @Inject constructor(
    private val repository: IComplaintRepository
) {
    suspend operator fun invoke(submission: ComplaintSubmission): ComplaintReport =
        repository.submit(submission)
}
