/*
 * Exposes KeyModule's class-name string as a Dagger Factory. create always returns the one
 * instance held in InstanceHolder, which the JVM initializes on first access. provide passes the
 * module's result through checkNotNullFromProvides, which throws on null.
 */
package com.telvovex.app.presentation.screens.wifi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class WiFiTransferViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static WiFiTransferViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(WiFiTransferViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final WiFiTransferViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WiFiTransferViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
