/*
 * Registers TemplateEditViewModel with Dagger. BindsModule binds it into a map of ViewModel values
 * under its fully qualified class name, and KeyModule contributes the same name to a string set.
 */
package com.telvovex.app.presentation.screens.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class TemplateEditViewModel_HiltModules {
  private TemplateEditViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The map key and the string returned by KeyModule.provide must match exactly, since both name
     * this view model.
     */
    @Binds
    @IntoMap
    @StringKey("com.telvovex.app.presentation.screens.settings.TemplateEditViewModel")
    public abstract ViewModel binds(TemplateEditViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.telvovex.app.presentation.screens.settings.TemplateEditViewModel";
    }
  }
}
