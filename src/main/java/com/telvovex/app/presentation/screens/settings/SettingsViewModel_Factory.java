/*
 * Creates SettingsViewModel objects for dependency injection. The factory holds one Provider per
 * constructor argument, and each get call pulls a value from every provider and passes them to the
 * constructor. The static create method wraps a set of providers in a new factory, while
 * newInstance takes values that are already resolved. Both paths end in the same constructor call.
 */
package com.telvovex.app.presentation.screens.settings;

import android.app.Application;

import com.telvovex.app.data.backend.BackendApiClient;
import com.telvovex.app.data.local.datastore.DevicePreferences;
import com.telvovex.app.data.repository.TranscriptionRepository;
import com.telvovex.app.domain.repository.IDeviceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Stores providers rather than values, so no dependency is resolved until get runs, and each get
 * call resolves all five again.
 */
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<IDeviceRepository> deviceRepositoryProvider;

  private final Provider<TranscriptionRepository> transcriptionRepositoryProvider;

  private final Provider<BackendApiClient> backendApiClientProvider;

  private final Provider<DevicePreferences> devicePreferencesProvider;

  public SettingsViewModel_Factory(Provider<Application> applicationProvider,
      Provider<IDeviceRepository> deviceRepositoryProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<BackendApiClient> backendApiClientProvider,
      Provider<DevicePreferences> devicePreferencesProvider) {
    this.applicationProvider = applicationProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
    this.backendApiClientProvider = backendApiClientProvider;
    this.devicePreferencesProvider = devicePreferencesProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Providers are queried left to right: application, device repository, transcription
    // repository, backend client, preferences. Whether two calls receive the same instances
    // depends only on how each provider is scoped.
    return newInstance(applicationProvider.get(), deviceRepositoryProvider.get(), transcriptionRepositoryProvider.get(), backendApiClientProvider.get(), devicePreferencesProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<IDeviceRepository> deviceRepositoryProvider,
      Provider<TranscriptionRepository> transcriptionRepositoryProvider,
      Provider<BackendApiClient> backendApiClientProvider,
      Provider<DevicePreferences> devicePreferencesProvider) {
    return new SettingsViewModel_Factory(applicationProvider, deviceRepositoryProvider, transcriptionRepositoryProvider, backendApiClientProvider, devicePreferencesProvider);
  }

  public static SettingsViewModel newInstance(Application application,
      IDeviceRepository deviceRepository, TranscriptionRepository transcriptionRepository,
      BackendApiClient backendApiClient, DevicePreferences devicePreferences) {
    // Parameter order matches the SettingsViewModel constructor. Adding or removing a dependency
    // there means changing the fields, both parameter lists, get and this call together.
    return new SettingsViewModel(application, deviceRepository, transcriptionRepository, backendApiClient, devicePreferences);
  }
}
