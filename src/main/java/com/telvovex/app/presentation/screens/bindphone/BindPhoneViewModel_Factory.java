/*
 * Supplies BindPhoneViewModel to Dagger. get() asks the stored provider for a BackendApiClient and
 * passes it to newInstance(), which calls the constructor. create() builds the factory from a
 * provider without resolving it.
 */
package com.telvovex.app.presentation.screens.bindphone;

import com.telvovex.app.data.backend.BackendApiClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BindPhoneViewModel_Factory implements Factory<BindPhoneViewModel> {
  private final Provider<BackendApiClient> backendApiClientProvider;

  public BindPhoneViewModel_Factory(Provider<BackendApiClient> backendApiClientProvider) {
    this.backendApiClientProvider = backendApiClientProvider;
  }

  @Override
  public BindPhoneViewModel get() {
    // Each call builds a new view model and consults the provider again, so no instance is shared
    // between calls.
    return newInstance(backendApiClientProvider.get());
  }

  public static BindPhoneViewModel_Factory create(
      Provider<BackendApiClient> backendApiClientProvider) {
    return new BindPhoneViewModel_Factory(backendApiClientProvider);
  }

  public static BindPhoneViewModel newInstance(BackendApiClient backendApiClient) {
    return new BindPhoneViewModel(backendApiClient);
  }
}
