/*
 * Exposes KeyModule's name string through the Dagger Factory interface. get() and the static
 * provide() both return it after a non-null check, and create() always returns the same instance
 * held in a nested holder class.
 */
package com.telvovex.app.presentation.screens.hotword;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HotwordViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static HotwordViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(HotwordViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final HotwordViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HotwordViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
