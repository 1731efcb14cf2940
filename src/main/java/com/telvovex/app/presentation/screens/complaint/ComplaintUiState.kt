/*
 * Holds the complaint screen's state as one immutable value: a paged report list, separate loading
 * flags for first load, more pages, submission and details, and form and error fields.
 */
package com.telvovex.app.presentation.screens.complaint

import com.telvovex.app.domain.model.ComplaintReport

/**
 * Defaults start at page 1 with zero total pages and no selected report.
 */
public data class ComplaintUiState(
  public val reports: List<ComplaintReport> = emptyList(),
  public val currentPage: Int = 1,
  public val totalPages: Int = 0,
  public val isLoading: Boolean = false,
  public val isLoadingMore: Boolean = false,
  public val isSubmitting: Boolean = false,
  public val isSubmitFormVisible: Boolean = false,
  public val submitSucceeded: Boolean = false,
  public val selectedReport: ComplaintReport? = null,
  public val isDetailLoading: Boolean = false,
  public val errorMessage: String? = null,
)
