/*
 * Exposes the BindPhoneViewModel key string as a Factory<String>. get() and provide() both
 * delegate to KeyModule.provide() and throw if it returns null.
 */
package com.telvovex.app.presentation.screens.bindphone;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BindPhoneViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static BindPhoneViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns one shared instance from a nested holder class, so it is created on first use; the
    // factory keeps no state.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(BindPhoneViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final BindPhoneViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BindPhoneViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
