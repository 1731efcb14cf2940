/*
 * Sets the five injected fields of a MainActivity from providers held by this injector.
 * injectMembers draws one value from each Provider and passes it to the matching static setter, in
 * a fixed order: device preferences, backend client, push coordinator, transcription repository,
 * demo-seeding use case. The static setters assign the activity's fields directly, so those fields
 * must remain visible from this package and must not be private or final.
 */
package com.telvovex.app;

import com.telvovex.app.data.backend.BackendApiClient;
import com.telvovex.app.data.local.datastore.DevicePreferences;
import com.telvovex.app.domain.repository.ITranscriptionRepository;
import com.telvovex.app.domain.usecase.SeedDemoRecordingUseCase;
import com.telvovex.app.push.PushCoordinator;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * Providers are kept instead of values, so each injectMembers call runs a fresh get(). Whether
   * that yields a shared or a new instance depends on how each type is bound.
   */
  private final Provider<DevicePreferences> devicePreferencesProvider;

  private final Provider<BackendApiClient> backendApiClientProvider;

  private final Provider<PushCoordinator> pushCoordinatorProvider;

  private final Provider<ITranscriptionRepository> transcriptionRepositoryProvider;

  private final Provider<SeedDemoRecordingUseCase> seedDemoRecordingUseCaseProvider;

  public MainActivity_MembersInjector(Provider<DevicePreferences> devicePreferencesProvider,
      Provider<BackendApiClient> backendApiClientProvider,
      Provider<PushCoordinator> pushCoordinatorProvider,
      Provider<ITranscriptionRepository> transcriptionRepositoryProvider,
      Provider<SeedDemoRecordingUseCase> seedDemoRecordingUseCaseProvider) {
    this.devicePreferencesProvider = devicePreferencesProvider;
    this.backendApiClientProvider = backendApiClientProvider;
    this.pushCoordinatorProvider = pushCoordinatorProvider;
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
    this.seedDemoRecordingUseCaseProvider = seedDemoRecordingUseCaseProvider;
  }

  /**
   * Static factory that passes the five providers to the constructor in the same order.
   */
  public static MembersInjector<MainActivity> create(
      Provider<DevicePreferences> devicePreferencesProvider,
      Provider<BackendApiClient> backendApiClientProvider,
      Provider<PushCoordinator> pushCoordinatorProvider,
      Provider<ITranscriptionRepository> transcriptionRepositoryProvider,
      Provider<SeedDemoRecordingUseCase> seedDemoRecordingUseCaseProvider) {
    return new MainActivity_MembersInjector(devicePreferencesProvider, backendApiClientProvider, pushCoordinatorProvider, transcriptionRepositoryProvider, seedDemoRecordingUseCaseProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Each get() runs just before its assignment. If a provider throws, the fields set earlier in
    // this sequence keep their values and the later ones are left untouched.
    injectDevicePreferences(instance, devicePreferencesProvider.get());
    injectBackendApiClient(instance, backendApiClientProvider.get());
    injectPushCoordinator(instance, pushCoordinatorProvider.get());
    injectTranscriptionRepository(instance, transcriptionRepositoryProvider.get());
    injectSeedDemoRecordingUseCase(instance, seedDemoRecordingUseCaseProvider.get());
  }

  /**
   * The static setters let a caller that already holds a value set one field without a Provider.
   * Each one overwrites the field, so a second call keeps the last value.
   */
  public static void injectDevicePreferences(MainActivity instance,
      DevicePreferences devicePreferences) {
    instance.devicePreferences = devicePreferences;
  }

  public static void injectBackendApiClient(MainActivity instance,
      BackendApiClient backendApiClient) {
    instance.backendApiClient = backendApiClient;
  }

  public static void injectPushCoordinator(MainActivity instance,
      PushCoordinator pushCoordinator) {
    instance.pushCoordinator = pushCoordinator;
  }

  public static void injectTranscriptionRepository(MainActivity instance,
      ITranscriptionRepository transcriptionRepository) {
    instance.transcriptionRepository = transcriptionRepository;
  }

  public static void injectSeedDemoRecordingUseCase(MainActivity instance,
      SeedDemoRecordingUseCase seedDemoRecordingUseCase) {
    instance.seedDemoRecordingUseCase = seedDemoRecordingUseCase;
  }
}
