/*
 * Builds DeviceViewModel objects from a single device repository provider.
 */
package com.telvovex.app.presentation.viewmodel;

import com.telvovex.app.domain.repository.IDeviceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceViewModel_Factory implements Factory<DeviceViewModel> {
  private final Provider<IDeviceRepository> deviceRepositoryProvider;

  public DeviceViewModel_Factory(Provider<IDeviceRepository> deviceRepositoryProvider) {
    this.deviceRepositoryProvider = deviceRepositoryProvider;
  }

  @Override
  public DeviceViewModel get() {
    // Resolves the repository on each call and constructs a new view model. Repeated calls share
    // the repository only if its provider is scoped.
    return newInstance(deviceRepositoryProvider.get());
  }

  public static DeviceViewModel_Factory create(
      Provider<IDeviceRepository> deviceRepositoryProvider) {
    return new DeviceViewModel_Factory(deviceRepositoryProvider);
  }

  /**
   * Direct constructor path for callers that already hold a repository.
   */
  public static DeviceViewModel newInstance(IDeviceRepository deviceRepository) {
    return new DeviceViewModel(deviceRepository);
  }
}
