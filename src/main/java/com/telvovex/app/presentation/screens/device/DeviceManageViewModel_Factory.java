/*
 * Builds DeviceManageViewModel instances for Dagger. The factory keeps a provider for the device
 * repository. Each get() call asks that provider for a repository and passes it to newInstance,
 * which calls the view model constructor directly.
 */
package com.telvovex.app.presentation.screens.device;

import com.telvovex.app.domain.repository.IDeviceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceManageViewModel_Factory implements Factory<DeviceManageViewModel> {
  private final Provider<IDeviceRepository> deviceRepositoryProvider;

  public DeviceManageViewModel_Factory(Provider<IDeviceRepository> deviceRepositoryProvider) {
    this.deviceRepositoryProvider = deviceRepositoryProvider;
  }

  @Override
  public DeviceManageViewModel get() {
    // The repository is fetched from the provider at call time, not when the factory is built, and
    // each call makes a new view model.
    return newInstance(deviceRepositoryProvider.get());
  }

  public static DeviceManageViewModel_Factory create(
      Provider<IDeviceRepository> deviceRepositoryProvider) {
    return new DeviceManageViewModel_Factory(deviceRepositoryProvider);
  }

  public static DeviceManageViewModel newInstance(IDeviceRepository deviceRepository) {
    return new DeviceManageViewModel(deviceRepository);
  }
}
