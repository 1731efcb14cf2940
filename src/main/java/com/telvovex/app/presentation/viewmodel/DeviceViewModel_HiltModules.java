/*
 * Registers DeviceViewModel with Hilt. KeyModule adds the class's full name to a string set, and
 * BindsModule binds the view model into a ViewModel map under the same name.
 */
package com.telvovex.app.presentation.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class DeviceViewModel_HiltModules {
  private DeviceViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.telvovex.app.presentation.viewmodel.DeviceViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.telvovex.app.presentation.viewmodel.DeviceViewModel")
    public abstract ViewModel binds(DeviceViewModel vm);
  }
}
