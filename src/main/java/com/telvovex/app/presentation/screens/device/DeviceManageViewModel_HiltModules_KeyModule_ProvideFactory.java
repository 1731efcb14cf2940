/*
 * Supplies KeyModule's name string through the Dagger Factory interface. get() and the static
 * provide() both return KeyModule.provide() after a non-null check, and create() returns one
 * shared instance.
 */
package com.telvovex.app.presentation.screens.device;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DeviceManageViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static DeviceManageViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(DeviceManageViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder class is initialised on its first use, so INSTANCE is built once, when create() is
   * first called.
   */
  private static final class InstanceHolder {
    private static final DeviceManageViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DeviceManageViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
