/*
 * Puts BindPhoneViewModel into the String-keyed ViewModel map through BindsModule and its class
 * name into the String set through KeyModule. Both use the same fully qualified name.
 */
package com.telvovex.app.presentation.screens.bindphone;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class BindPhoneViewModel_HiltModules {
  private BindPhoneViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.telvovex.app.presentation.screens.bindphone.BindPhoneViewModel")
    public abstract ViewModel binds(BindPhoneViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.telvovex.app.presentation.screens.bindphone.BindPhoneViewModel";
    }
  }
}
