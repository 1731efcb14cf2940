/*
 * Creates TemplateManageViewModel objects from a TranscriptionRepository provider. get resolves
 * the repository and hands it to newInstance for construction, and create builds a factory around
 * a given provider.
 */
package com.telvovex.app.presentation.screens.settings;

import com.telvovex.app.data.repository.TranscriptionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TemplateManageViewModel_Factory implements Factory<TemplateManageViewModel> {
  private final Provider<TranscriptionRepository> repositoryProvider;

  public TemplateManageViewModel_Factory(Provider<TranscriptionRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public TemplateManageViewModel get() {
    // Each call resolves the repository afresh from the provider, so instance reuse across view
    // models follows the provider's scope.
    return newInstance(repositoryProvider.get());
  }

  public static TemplateManageViewModel_Factory create(
      Provider<TranscriptionRepository> repositoryProvider) {
    return new TemplateManageViewModel_Factory(repositoryProvider);
  }

  public static TemplateManageViewModel newInstance(TranscriptionRepository repository) {
    return new TemplateManageViewModel(repository);
  }
}
