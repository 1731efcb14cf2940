/*
 * Registers HomeViewModel with Hilt through two Dagger modules. KeyModule contributes the class's
 * fully qualified name into a string set, and BindsModule binds the view model into a ViewModel
 * map under that same string key.
 */
package com.telvovex.app.presentation.screens.home;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class HomeViewModel_HiltModules {
  private HomeViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Identical to the StringKey on binds below.
      return "com.telvovex.app.presentation.screens.home.HomeViewModel";
    }
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.telvovex.app.presentation.screens.home.HomeViewModel")
    public abstract ViewModel binds(HomeViewModel vm);
  }
}
