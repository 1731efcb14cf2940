/*
 * Builds AccountViewModel instances for Dagger by taking one BackendApiClient and one
 * WeChatAuthManager from the stored providers each time get() runs. The static create() wraps two
 * providers in a new factory. newInstance() is the only place the view model constructor is
 * called, so get() and any caller that already holds both dependencies share it.
 */
package com.telvovex.app.presentation.screens.account;

import com.telvovex.app.data.backend.BackendApiClient;
import com.telvovex.app.data.wechat.WeChatAuthManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountViewModel_Factory implements Factory<AccountViewModel> {
  private final Provider<BackendApiClient> backendApiClientProvider;

  private final Provider<WeChatAuthManager> weChatAuthManagerProvider;

  public AccountViewModel_Factory(Provider<BackendApiClient> backendApiClientProvider,
      Provider<WeChatAuthManager> weChatAuthManagerProvider) {
    this.backendApiClientProvider = backendApiClientProvider;
    this.weChatAuthManagerProvider = weChatAuthManagerProvider;
  }

  @Override
  public AccountViewModel get() {
    // Both providers are asked again on every call and nothing is cached here, so two calls to
    // get() give two separate view models.
    return newInstance(backendApiClientProvider.get(), weChatAuthManagerProvider.get());
  }

  public static AccountViewModel_Factory create(
      Provider<BackendApiClient> backendApiClientProvider,
      Provider<WeChatAuthManager> weChatAuthManagerProvider) {
    return new AccountViewModel_Factory(backendApiClientProvider, weChatAuthManagerProvider);
  }

  public static AccountViewModel newInstance(BackendApiClient backendApiClient,
      WeChatAuthManager weChatAuthManager) {
    return new AccountViewModel(backendApiClient, weChatAuthManager);
  }
}
