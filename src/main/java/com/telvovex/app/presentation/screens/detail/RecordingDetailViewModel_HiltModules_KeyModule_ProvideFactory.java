/*
 * Serves the RecordingDetailViewModel key string as a Factory<String>, delegating to
 * KeyModule.provide() with a null check.
 */
package com.telvovex.app.presentation.screens.detail;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RecordingDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static RecordingDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(RecordingDetailViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    /**
     * The holder class delays creating the single instance until create() first uses it. Class
     * initialization runs once, so every caller sees the same instance without locking.
     */
    private static final RecordingDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RecordingDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
