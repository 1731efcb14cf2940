/*
 * Exposes PushNavigationViewModel's KeyModule string as a Dagger Factory. create returns the
 * single instance held in InstanceHolder, which is built lazily on first use. provide checks the
 * module's result with checkNotNullFromProvides, which throws if it is null.
 */
package com.telvovex.app.push;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PushNavigationViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static PushNavigationViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(PushNavigationViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final PushNavigationViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PushNavigationViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
