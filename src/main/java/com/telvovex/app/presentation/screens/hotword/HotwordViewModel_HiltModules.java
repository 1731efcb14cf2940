/*
 * Registers HotwordViewModel with Hilt. KeyModule contributes the class's fully qualified name to
 * a string set, and BindsModule binds the view model into the ViewModel map under the identical
 * string.
 */
package com.telvovex.app.presentation.screens.hotword;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class HotwordViewModel_HiltModules {
  private HotwordViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.telvovex.app.presentation.screens.hotword.HotwordViewModel";
    }
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.telvovex.app.presentation.screens.hotword.HotwordViewModel")
    public abstract ViewModel binds(HotwordViewModel vm);
  }
}
