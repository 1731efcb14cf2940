/*
 * Creates TranscribeTaskListViewModel objects from a BackendApiClient provider. get resolves the
 * client and passes it to newInstance, which calls the constructor, while create builds a factory
 * around the provider.
 */
package com.telvovex.app.presentation.screens.task;

import com.telvovex.app.data.backend.BackendApiClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TranscribeTaskListViewModel_Factory implements Factory<TranscribeTaskListViewModel> {
  private final Provider<BackendApiClient> backendApiClientProvider;

  public TranscribeTaskListViewModel_Factory(
      Provider<BackendApiClient> backendApiClientProvider) {
    this.backendApiClientProvider = backendApiClientProvider;
  }

  @Override
  public TranscribeTaskListViewModel get() {
    // The client is fetched from the provider on every call, so whether task list view models
    // share one client depends on that provider's scope.
    return newInstance(backendApiClientProvider.get());
  }

  public static TranscribeTaskListViewModel_Factory create(
      Provider<BackendApiClient> backendApiClientProvider) {
    return new TranscribeTaskListViewModel_Factory(backendApiClientProvider);
  }

  public static TranscribeTaskListViewModel newInstance(BackendApiClient backendApiClient) {
    return new TranscribeTaskListViewModel(backendApiClient);
  }
}
