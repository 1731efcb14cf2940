/*
 * Builds WiFiTransferViewModel objects for the Dagger graph from four providers: the Application,
 * a recording repository, a transcription repository and a backend client. The graph gets the
 * factory from create, and each later get call pulls one value from every provider and passes them
 * to newInstance, which runs the constructor.
 */
package com.telvovex.app.presentation.screens.wifi;

import android.app.Application;

import com.telvovex.app.data.backend.BackendApiClient;
import com.telvovex.app.data.repository.TranscriptionRepository;
import com.telvovex.app.domain.repository.IRecordingRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WiFiTransferViewModel_Factory implements Factory<WiFiTransferViewModel> {
  /**
   * Providers are kept instead of resolved objects, so no dependency is looked up until get runs.
   */
  private final Provider<Application> applicationProvider;

  private final Provider<IRecordingRepository> recordingRepositoryProvider;

  private final Provider<TranscriptionRepository> transcriptionRepositoryProvider;

  private final Provider<BackendApiClient> backendApiClientProvider;

  public WiFiTransferViewModel_Factory(Provider<Application> applicationProvider,
      Provider<IRecordingRepository> recordingRepositoryProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<BackendApiClient> backendApiClientProvider) {
    this.applicationProvider = applicationProvider;
    this.recordingRepositoryProvider = recordingRepositoryProvider;
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
    this.backendApiClientProvider = backendApiClientProvider;
  }

  @Override
  public WiFiTransferViewModel get() {
    // Every call constructs a new view model. Whether the four dependencies are shared between
    // calls depends on how their providers are scoped. The argument order must match newInstance
    // and the constructor.
    return newInstance(applicationProvider.get(), recordingRepositoryProvider.get(), transcriptionRepositoryProvider.get(), backendApiClientProvider.get());
  }

  public static WiFiTransferViewModel_Factory create(
      Provider<Application> applicationProvider,
      Provider<IRecordingRepository> recordingRepositoryProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<BackendApiClient> backendApiClientProvider) {
    return new WiFiTransferViewModel_Factory(applicationProvider, recordingRepositoryProvider, transcriptionRepositoryProvider, backendApiClientProvider);
  }

  /**
   * Static path that skips the providers, so a caller with ready instances can build the view
   * model directly.
   */
  public static WiFiTransferViewModel newInstance(Application application,
      IRecordingRepository recordingRepository, TranscriptionRepository transcriptionRepository,
      BackendApiClient backendApiClient) {
    return new WiFiTransferViewModel(application, recordingRepository, transcriptionRepository, backendApiClient);
  }
}
