/*
 * Registers WiFiTransferViewModel in Hilt's view model multibindings. KeyModule adds the class's
 * full name to a string set, and BindsModule puts the view model into a ViewModel map under that
 * name.
 */
package com.telvovex.app.presentation.screens.wifi;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class WiFiTransferViewModel_HiltModules {
  private WiFiTransferViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.telvovex.app.presentation.screens.wifi.WiFiTransferViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.telvovex.app.presentation.screens.wifi.WiFiTransferViewModel")
    public abstract ViewModel binds(WiFiTransferViewModel vm);
  }
}
