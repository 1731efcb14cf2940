/*
 * Provides the TranscribeTaskListViewModel key string from KeyModule.provide as a Dagger factory,
 * shared as one lazily built instance.
 */
package com.telvovex.app.presentation.screens.task;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TranscribeTaskListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static TranscribeTaskListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if KeyModule.provide returns null; since it returns a fixed string, the check passes.
    return Preconditions.checkNotNullFromProvides(TranscribeTaskListViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder is initialized on the first create call, so the single factory instance is created
   * then and reused by every later caller.
   */
  private static final class InstanceHolder {
    private static final TranscribeTaskListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TranscribeTaskListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
