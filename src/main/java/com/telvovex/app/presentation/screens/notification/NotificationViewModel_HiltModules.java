/*
 * Registers NotificationViewModel with Hilt through two Dagger modules. KeyModule adds the class's
 * fully qualified name to a set of strings, and BindsModule places the view model into a ViewModel
 * map under the same string key.
 */
package com.telvovex.app.presentation.screens.notification;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class NotificationViewModel_HiltModules {
  private NotificationViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Matches the StringKey on binds exactly.
      return "com.telvovex.app.presentation.screens.notification.NotificationViewModel";
    }
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.telvovex.app.presentation.screens.notification.NotificationViewModel")
    public abstract ViewModel binds(NotificationViewModel vm);
  }
}
