/*
 * Registers SettingsViewModel with Dagger through two modules. BindsModule puts the view model
 * into a map of ViewModel values keyed by its fully qualified class name, and KeyModule adds that
 * same name to a set of strings.
 */
package com.telvovex.app.presentation.screens.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class SettingsViewModel_HiltModules {
  private SettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This key must stay identical to the string returned by KeyModule.provide, so renaming or
     * moving the class means updating both.
     */
    @Binds
    @IntoMap
    @StringKey("com.telvovex.app.presentation.screens.settings.SettingsViewModel")
    public abstract ViewModel binds(SettingsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.telvovex.app.presentation.screens.settings.SettingsViewModel";
    }
  }
}
