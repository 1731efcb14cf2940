/*
 * Creates NotificationViewModel instances for Dagger. The factory stores a provider for the
 * backend client, and get() fetches a client from it on each call and passes it to newInstance,
 * which invokes the view model constructor directly.
 */
package com.telvovex.app.presentation.screens.notification;

import com.telvovex.app.data.backend.BackendApiClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotificationViewModel_Factory implements Factory<NotificationViewModel> {
  private final Provider<BackendApiClient> backendApiClientProvider;

  public NotificationViewModel_Factory(Provider<BackendApiClient> backendApiClientProvider) {
    this.backendApiClientProvider = backendApiClientProvider;
  }

  @Override
  public NotificationViewModel get() {
    return newInstance(backendApiClientProvider.get());
  }

  /**
   * Static alternative to the constructor, taking the same single provider.
   */
  public static NotificationViewModel_Factory create(
      Provider<BackendApiClient> backendApiClientProvider) {
    return new NotificationViewModel_Factory(backendApiClientProvider);
  }

  public static NotificationViewModel newInstance(BackendApiClient backendApiClient) {
    return new NotificationViewModel(backendApiClient);
  }
}
