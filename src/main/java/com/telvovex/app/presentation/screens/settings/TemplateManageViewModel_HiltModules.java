/*
 * Registers TemplateManageViewModel with Dagger. BindsModule maps its fully qualified class name
 * to the view model in a ViewModel map, and KeyModule adds the same name to a string set.
 */
package com.telvovex.app.presentation.screens.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class TemplateManageViewModel_HiltModules {
  private TemplateManageViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Keep this key equal to the string from KeyModule.provide, because both identify this view
     * model by class name.
     */
    @Binds
    @IntoMap
    @StringKey("com.telvovex.app.presentation.screens.settings.TemplateManageViewModel")
    public abstract ViewModel binds(TemplateManageViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.telvovex.app.presentation.screens.settings.TemplateManageViewModel";
    }
  }
}
