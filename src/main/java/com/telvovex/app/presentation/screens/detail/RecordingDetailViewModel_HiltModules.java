/*
 * Registers RecordingDetailViewModel with Dagger. BindsModule adds it to the String-keyed
 * ViewModel map, and KeyModule adds the identical class-name string to a String set.
 */
package com.telvovex.app.presentation.screens.detail;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class RecordingDetailViewModel_HiltModules {
  private RecordingDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.telvovex.app.presentation.screens.detail.RecordingDetailViewModel")
    public abstract ViewModel binds(RecordingDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.telvovex.app.presentation.screens.detail.RecordingDetailViewModel";
    }
  }
}
