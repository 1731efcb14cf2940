/*
 * Builds HomeViewModel instances for Dagger from eight dependencies: the application, two
 * recording use cases, the device and recording repositories, the backend client, the
 * transcription repository and Bluetooth access. The constructor only stores one provider per
 * dependency, and nothing is resolved until get() pulls one value from each provider and hands
 * them to newInstance. create() is a static wrapper around the constructor, and newInstance passes
 * its arguments unchanged to the view model constructor. The eight-argument order is the same in
 * all four places, so it must stay aligned.
 */
package com.telvovex.app.presentation.screens.home;

import android.app.Application;

import com.telvovex.app.data.backend.BackendApiClient;
import com.telvovex.app.data.repository.TranscriptionRepository;
import com.telvovex.app.data.utils.BluetoothAccess;
import com.telvovex.app.domain.repository.IDeviceRepository;
import com.telvovex.app.domain.repository.IRecordingRepository;
import com.telvovex.app.domain.usecase.DownloadRecordingsUseCase;
import com.telvovex.app.domain.usecase.GetRecordingFilesUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  /**
   * Each field holds a provider rather than a value. This lets the factory exist before its
   * dependencies are resolved, and it uses whatever each provider returns when get() runs.
   */
  private final Provider<Application> applicationProvider;

  private final Provider<GetRecordingFilesUseCase> getRecordingFilesUseCaseProvider;

  private final Provider<DownloadRecordingsUseCase> downloadRecordingsUseCaseProvider;

  private final Provider<IDeviceRepository> deviceRepositoryProvider;

  private final Provider<IRecordingRepository> recordingRepositoryProvider;

  private final Provider<BackendApiClient> backendApiClientProvider;

  private final Provider<TranscriptionRepository> transcriptionRepositoryProvider;

  private final Provider<BluetoothAccess> bluetoothAccessProvider;

  public HomeViewModel_Factory(Provider<Application> applicationProvider,
      Provider<GetRecordingFilesUseCase> getRecordingFilesUseCaseProvider,
      Provider<DownloadRecordingsUseCase> downloadRecordingsUseCaseProvider,
      Provider<IDeviceRepository> deviceRepositoryProvider,
      Provider<IRecordingRepository> recordingRepositoryProvider,
      Provider<BackendApiClient> backendApiClientProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<BluetoothAccess> bluetoothAccessProvider) {
    this.applicationProvider = applicationProvider;
    this.getRecordingFilesUseCaseProvider = getRecordingFilesUseCaseProvider;
    this.downloadRecordingsUseCaseProvider = downloadRecordingsUseCaseProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.recordingRepositoryProvider = recordingRepositoryProvider;
    this.backendApiClientProvider = backendApiClientProvider;
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
    this.bluetoothAccessProvider = bluetoothAccessProvider;
  }

  @Override
  public HomeViewModel get() {
    // Each call makes a new HomeViewModel. The eight providers are queried left to right in the
    // order of the constructor parameters.
    return newInstance(applicationProvider.get(), getRecordingFilesUseCaseProvider.get(), downloadRecordingsUseCaseProvider.get(), deviceRepositoryProvider.get(), recordingRepositoryProvider.get(), backendApiClientProvider.get(), transcriptionRepositoryProvider.get(), bluetoothAccessProvider.get());
  }

  /**
   * Static entry point that does the same as calling the constructor, with the same eight
   * providers in the same order.
   */
  public static HomeViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<GetRecordingFilesUseCase> getRecordingFilesUseCaseProvider,
      Provider<DownloadRecordingsUseCase> downloadRecordingsUseCaseProvider,
      Provider<IDeviceRepository> deviceRepositoryProvider,
      Provider<IRecordingRepository> recordingRepositoryProvider,
      Provider<BackendApiClient> backendApiClientProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<BluetoothAccess> bluetoothAccessProvider) {
    return new HomeViewModel_Factory(applicationProvider, getRecordingFilesUseCaseProvider, downloadRecordingsUseCaseProvider, deviceRepositoryProvider, recordingRepositoryProvider, backendApiClientProvider, transcriptionRepositoryProvider, bluetoothAccessProvider);
  }

  /**
   * Callers that already hold the eight values can build the view model here directly, without
   * providers. get() uses this method after resolving each provider.
   */
  public static HomeViewModel newInstance(Application application,
      GetRecordingFilesUseCase getRecordingFilesUseCase,
      DownloadRecordingsUseCase downloadRecordingsUseCase, IDeviceRepository deviceRepository,
      IRecordingRepository recordingRepository, BackendApiClient backendApiClient,
      TranscriptionRepository transcriptionRepository, BluetoothAccess bluetoothAccess) {
    return new HomeViewModel(application, getRecordingFilesUseCase, downloadRecordingsUseCase, deviceRepository, recordingRepository, backendApiClient, transcriptionRepository, bluetoothAccess);
  }
}
