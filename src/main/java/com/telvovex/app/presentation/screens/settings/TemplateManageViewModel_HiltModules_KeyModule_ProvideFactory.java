/*
 * Exposes the TemplateManageViewModel key string from KeyModule.provide as a Dagger factory, with
 * one shared, lazily created instance.
 */
package com.telvovex.app.presentation.screens.settings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TemplateManageViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static TemplateManageViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // A null result from KeyModule.provide would throw here; its constant string means the check
    // passes.
    return Preconditions.checkNotNullFromProvides(TemplateManageViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * Loading this holder only on the first create call delays building the single instance until it
   * is needed, and every caller receives that same object.
   */
  private static final class InstanceHolder {
    private static final TemplateManageViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TemplateManageViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
