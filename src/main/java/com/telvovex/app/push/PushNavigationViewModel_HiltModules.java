/*
 * Registers PushNavigationViewModel with Hilt. KeyModule adds the class's full name to a string
 * set, and BindsModule maps that name to the view model in a ViewModel map.
 */
package com.telvovex.app.push;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class PushNavigationViewModel_HiltModules {
  private PushNavigationViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.telvovex.app.push.PushNavigationViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.telvovex.app.push.PushNavigationViewModel")
    public abstract ViewModel binds(PushNavigationViewModel vm);
  }
}
