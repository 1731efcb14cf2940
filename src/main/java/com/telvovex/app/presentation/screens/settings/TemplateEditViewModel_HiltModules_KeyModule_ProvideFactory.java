/*
 * Serves the TemplateEditViewModel key string from KeyModule.provide as a Dagger factory, shared
 * through one lazily created instance.
 */
package com.telvovex.app.presentation.screens.settings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TemplateEditViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static TemplateEditViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if KeyModule.provide returns null; that method returns a constant string, so the
    // check passes.
    return Preconditions.checkNotNullFromProvides(TemplateEditViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder class is initialized on the first create call, so the single instance is built only
   * then, and concurrent first calls still get that one object.
   */
  private static final class InstanceHolder {
    private static final TemplateEditViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TemplateEditViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
