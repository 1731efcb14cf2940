package com.telvovex.app.presentation.screens.complaint

import androidx.compose.runtime.MutableState
import com.telvovex.app.domain.model.ComplaintCategory
import com.telvovex.app.domain.model.ComplaintSubmission

/**
 * Builds a ComplaintSubmission from the form's seven states and passes it to onSubmit.
 */
private class SubmitComplaintDialogSubmitAction(
    private val onSubmit: (ComplaintSubmission) -> Unit,
    private val category: MutableState<ComplaintCategory>,
    private val complainantName: MutableState<String>,
    private val complainantContact: MutableState<String>,
    private val subjectAccount: MutableState<String>,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val evidenceDescription: MutableState<String>,
) : () -> Unit {
    /**
     * States are read only when the action runs, so the submission reflects the latest edits.
     * Values go through unchecked and untrimmed, so empty strings stay empty. Each call builds a
     * new submission, so repeated clicks call onSubmit repeatedly.
     */
    override fun invoke() {
        onSubmit(
            ComplaintSubmission(
                category = category.value,
                complainantName = complainantName.value,
                complainantContact = complainantContact.value,
                subjectAccount = subjectAccount.value,
                title = title.value,
                description = description.value,
                evidenceDescription = evidenceDescription.value,
            ),
        )
    }
}
