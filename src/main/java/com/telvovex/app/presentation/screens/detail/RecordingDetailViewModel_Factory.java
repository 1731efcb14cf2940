/*
 * Builds RecordingDetailViewModel from four providers: a recording repository, a transcription
 * repository, DevicePreferences and an Android Context. get() resolves each provider on every call
 * and passes the results, in constructor order, to newInstance(). newInstance() is the only place
 * the view model constructor is called. create() builds a factory without resolving anything.
 */
package com.telvovex.app.presentation.screens.detail;

import android.content.Context;

import com.telvovex.app.data.local.datastore.DevicePreferences;
import com.telvovex.app.domain.repository.IRecordingRepository;
import com.telvovex.app.domain.repository.ITranscriptionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecordingDetailViewModel_Factory implements Factory<RecordingDetailViewModel> {
  private final Provider<IRecordingRepository> recordingRepositoryProvider;

  private final Provider<ITranscriptionRepository> transcriptionRepositoryProvider;

  private final Provider<DevicePreferences> devicePreferencesProvider;

  private final Provider<Context> contextProvider;

  public RecordingDetailViewModel_Factory(
      Provider<IRecordingRepository> recordingRepositoryProvider,
      Provider<ITranscriptionRepository> transcriptionRepositoryProvider,
      Provider<DevicePreferences> devicePreferencesProvider, Provider<Context> contextProvider) {
    this.recordingRepositoryProvider = recordingRepositoryProvider;
    this.transcriptionRepositoryProvider = transcriptionRepositoryProvider;
    this.devicePreferencesProvider = devicePreferencesProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public RecordingDetailViewModel get() {
    // Four providers are resolved on each call, so two calls give two view models, each holding
    // whatever instances the bindings supply. The argument order must match newInstance():
    // recording repository, transcription repository, preferences, context.
    return newInstance(recordingRepositoryProvider.get(), transcriptionRepositoryProvider.get(), devicePreferencesProvider.get(), contextProvider.get());
  }

  public static RecordingDetailViewModel_Factory create(
      Provider<IRecordingRepository> recordingRepositoryProvider,
      Provider<ITranscriptionRepository> transcriptionRepositoryProvider,
      Provider<DevicePreferences> devicePreferencesProvider, Provider<Context> contextProvider) {
    return new RecordingDetailViewModel_Factory(recordingRepositoryProvider, transcriptionRepositoryProvider, devicePreferencesProvider, contextProvider);
  }

  /**
   * Takes dependencies that are already resolved, so code that holds them can build the view model
   * without going through providers.
   */
  public static RecordingDetailViewModel newInstance(IRecordingRepository recordingRepository,
      ITranscriptionRepository transcriptionRepository, DevicePreferences devicePreferences,
      Context context) {
    return new RecordingDetailViewModel(recordingRepository, transcriptionRepository, devicePreferences, context);
  }
}
