/*
 * Creates HotwordViewModel instances for Dagger from a single backend client. The factory keeps a
 * provider for the client, get() resolves that provider and passes the client to newInstance, and
 * create() is a static shortcut for the constructor.
 */
package com.telvovex.app.presentation.screens.hotword;

import com.telvovex.app.data.backend.BackendApiClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HotwordViewModel_Factory implements Factory<HotwordViewModel> {
  private final Provider<BackendApiClient> backendApiClientProvider;

  public HotwordViewModel_Factory(Provider<BackendApiClient> backendApiClientProvider) {
    this.backendApiClientProvider = backendApiClientProvider;
  }

  @Override
  public HotwordViewModel get() {
    // Each call returns a new view model.
    return newInstance(backendApiClientProvider.get());
  }

  public static HotwordViewModel_Factory create(
      Provider<BackendApiClient> backendApiClientProvider) {
    return new HotwordViewModel_Factory(backendApiClientProvider);
  }

  public static HotwordViewModel newInstance(BackendApiClient backendApiClient) {
    return new HotwordViewModel(backendApiClient);
  }
}
