/*
 * Creates ComplaintViewModel objects from three use-case providers. get() resolves all three
 * providers and hands them to newInstance(), the only place the constructor is called. create()
 * builds the factory from the providers without resolving any of them.
 */
package com.telvovex.app.presentation.screens.complaint;

import com.telvovex.app.domain.usecase.GetComplaintDetailUseCase;
import com.telvovex.app.domain.usecase.GetMyComplaintsUseCase;
import com.telvovex.app.domain.usecase.SubmitComplaintUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ComplaintViewModel_Factory implements Factory<ComplaintViewModel> {
  private final Provider<SubmitComplaintUseCase> submitComplaintProvider;

  private final Provider<GetMyComplaintsUseCase> getMyComplaintsProvider;

  private final Provider<GetComplaintDetailUseCase> getComplaintDetailProvider;

  public ComplaintViewModel_Factory(Provider<SubmitComplaintUseCase> submitComplaintProvider,
      Provider<GetMyComplaintsUseCase> getMyComplaintsProvider,
      Provider<GetComplaintDetailUseCase> getComplaintDetailProvider) {
    this.submitComplaintProvider = submitComplaintProvider;
    this.getMyComplaintsProvider = getMyComplaintsProvider;
    this.getComplaintDetailProvider = getComplaintDetailProvider;
  }

  @Override
  public ComplaintViewModel get() {
    // The argument order (SubmitComplaintUseCase, GetMyComplaintsUseCase,
    // GetComplaintDetailUseCase) must match newInstance(). Every provider is resolved again on
    // each call, so no view model reuses another's instances through this factory.
    return newInstance(submitComplaintProvider.get(), getMyComplaintsProvider.get(), getComplaintDetailProvider.get());
  }

  public static ComplaintViewModel_Factory create(
      Provider<SubmitComplaintUseCase> submitComplaintProvider,
      Provider<GetMyComplaintsUseCase> getMyComplaintsProvider,
      Provider<GetComplaintDetailUseCase> getComplaintDetailProvider) {
    // Only stores the providers; nothing is resolved until get() is called.
    return new ComplaintViewModel_Factory(submitComplaintProvider, getMyComplaintsProvider, getComplaintDetailProvider);
  }

  public static ComplaintViewModel newInstance(SubmitComplaintUseCase submitComplaint,
      GetMyComplaintsUseCase getMyComplaints, GetComplaintDetailUseCase getComplaintDetail) {
    return new ComplaintViewModel(submitComplaint, getMyComplaints, getComplaintDetail);
  }
}
