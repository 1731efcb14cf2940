/*
 * Builds PushCoordinator objects from a Context provider and a backend client provider. The graph
 * gets the factory from create, and each get resolves both providers and calls newInstance. The
 * coordinator is built like any other injected class and is not registered as a view model.
 */
package com.telvovex.app.push;

import android.content.Context;

import com.telvovex.app.data.backend.BackendApiClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PushCoordinator_Factory implements Factory<PushCoordinator> {
  private final Provider<Context> contextProvider;

  private final Provider<BackendApiClient> backendApiClientProvider;

  public PushCoordinator_Factory(Provider<Context> contextProvider,
      Provider<BackendApiClient> backendApiClientProvider) {
    this.contextProvider = contextProvider;
    this.backendApiClientProvider = backendApiClientProvider;
  }

  @Override
  public PushCoordinator get() {
    // Constructs a new PushCoordinator on each call. Sharing one coordinator would need a scoped
    // binding outside this factory.
    return newInstance(contextProvider.get(), backendApiClientProvider.get());
  }

  public static PushCoordinator_Factory create(Provider<Context> contextProvider,
      Provider<BackendApiClient> backendApiClientProvider) {
    return new PushCoordinator_Factory(contextProvider, backendApiClientProvider);
  }

  /**
   * Direct path that builds the coordinator from a Context and a backend client already in hand.
   */
  public static PushCoordinator newInstance(Context context,
      BackendApiClient backendApiClient) {
    return new PushCoordinator(context, backendApiClient);
  }
}
