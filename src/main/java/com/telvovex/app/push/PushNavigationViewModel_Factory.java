/*
 * Builds PushNavigationViewModel objects from a backend client provider and a transcription
 * repository provider. The repository is requested through its ITranscriptionRepository interface.
 * create wraps both providers, and each get resolves them and passes them to newInstance.
 */
package com.telvovex.app.push;

import com.telvovex.app.data.backend.BackendApiClient;
import com.telvovex.app.domain.repository.ITranscriptionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PushNavigationViewModel_Factory implements Factory<PushNavigationViewModel> {
  /**
   * Providers are stored, so neither dependency is created when the factory itself is built.
   */
  private final Provider<BackendApiClient> backendApiClientProvider;

  private final Provider<ITranscriptionRepository> transcriptionRepositoryProvider;

  public PushNavigationViewModel_Factory(Provider<BackendApiClient> backendApiClientProvider,
      Provider<ITranscriptionRepository> transcriptionRepositoryProvider) {
    this.backendApiClientProvider = backendApiClientProvider;
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
  }

  @Override
  public PushNavigationViewModel get() {
    // Every call resolves both providers again and builds a new view model. The argument order
    // must match the constructor.
    return newInstance(backendApiClientProvider.get(), transcriptionRepositoryProvider.get());
  }

  public static PushNavigationViewModel_Factory create(
      Provider<BackendApiClient> backendApiClientProvider,
      Provider<ITranscriptionRepository> transcriptionRepositoryProvider) {
    return new PushNavigationViewModel_Factory(backendApiClientProvider, transcriptionRepositoryProvider);
  }

  /**
   * Skips the providers for callers that already hold both dependencies.
   */
  public static PushNavigationViewModel newInstance(BackendApiClient backendApiClient,
      ITranscriptionRepository transcriptionRepository) {
    return new PushNavigationViewModel(backendApiClient, transcriptionRepository);
  }
}
