/*
 * Builds AuthViewModel objects from four providers: a backend client, a WeChat auth manager,
 * device preferences and a credential store. create wraps the providers in a factory, and each get
 * resolves all four and hands them to newInstance, which runs the constructor.
 */
package com.telvovex.app.presentation.viewmodel;

import com.telvovex.app.data.backend.BackendApiClient;
import com.telvovex.app.data.local.datastore.DevicePreferences;
import com.telvovex.app.data.local.security.CredentialStore;
import com.telvovex.app.data.wechat.WeChatAuthManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  /**
   * These fields hold providers and not resolved objects, so building the factory touches none of
   * these dependencies.
   */
  private final Provider<BackendApiClient> backendApiClientProvider;

  private final Provider<WeChatAuthManager> weChatAuthManagerProvider;

  private final Provider<DevicePreferences> devicePreferencesProvider;

  private final Provider<CredentialStore> credentialStoreProvider;

  public AuthViewModel_Factory(Provider<BackendApiClient> backendApiClientProvider,
      Provider<WeChatAuthManager> weChatAuthManagerProvider,
      Provider<DevicePreferences> devicePreferencesProvider,
      Provider<CredentialStore> credentialStoreProvider) {
    this.backendApiClientProvider = backendApiClientProvider;
    this.weChatAuthManagerProvider = weChatAuthManagerProvider;
    this.devicePreferencesProvider = devicePreferencesProvider;
    this.credentialStoreProvider = credentialStoreProvider;
  }

  @Override
  public AuthViewModel get() {
    // Constructs a new AuthViewModel on every call. The providers decide whether the backend
    // client, auth manager, preferences and credential store are new or shared objects. The
    // argument order must match newInstance.
    return newInstance(backendApiClientProvider.get(), weChatAuthManagerProvider.get(), devicePreferencesProvider.get(), credentialStoreProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<BackendApiClient> backendApiClientProvider,
      Provider<WeChatAuthManager> weChatAuthManagerProvider,
      Provider<DevicePreferences> devicePreferencesProvider,
      Provider<CredentialStore> credentialStoreProvider) {
    return new AuthViewModel_Factory(backendApiClientProvider, weChatAuthManagerProvider, devicePreferencesProvider, credentialStoreProvider);
  }

  /**
   * Lets a caller that already holds the four dependencies build the view model without going
   * through the providers.
   */
  public static AuthViewModel newInstance(BackendApiClient backendApiClient,
      WeChatAuthManager weChatAuthManager, DevicePreferences devicePreferences,
      CredentialStore credentialStore) {
    return new AuthViewModel(backendApiClient, weChatAuthManager, devicePreferences, credentialStore);
  }
}
