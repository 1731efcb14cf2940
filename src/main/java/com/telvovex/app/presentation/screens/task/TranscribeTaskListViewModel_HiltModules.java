/*
 * Registers TranscribeTaskListViewModel with Dagger. BindsModule places it in a ViewModel map
 * under its fully qualified class name, and KeyModule adds that same name to a set of strings.
 */
package com.telvovex.app.presentation.screens.task;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class TranscribeTaskListViewModel_HiltModules {
  private TranscribeTaskListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This key and the string returned by KeyModule.provide must match; moving or renaming the
     * class requires changing both.
     */
    @Binds
    @IntoMap
    @StringKey("com.telvovex.app.presentation.screens.task.TranscribeTaskListViewModel")
    public abstract ViewModel binds(TranscribeTaskListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.telvovex.app.presentation.screens.task.TranscribeTaskListViewModel";
    }
  }
}
