/*
 * Registers DeviceManageViewModel with Hilt through two Dagger modules. KeyModule adds the class's
 * fully qualified name to a set of strings, and BindsModule puts the view model into a map of
 * ViewModel keyed by that same name.
 */
package com.telvovex.app.presentation.screens.device;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class DeviceManageViewModel_HiltModules {
  private DeviceManageViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // This is the same string as the StringKey in BindsModule, so the set entry and the map
      // entry name the same class.
      return "com.telvovex.app.presentation.screens.device.DeviceManageViewModel";
    }
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.telvovex.app.presentation.screens.device.DeviceManageViewModel")
    public abstract ViewModel binds(DeviceManageViewModel vm);
  }
}
