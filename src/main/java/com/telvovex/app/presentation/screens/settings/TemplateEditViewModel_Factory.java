/*
 * Creates TemplateEditViewModel objects from a single TranscriptionRepository provider. get
 * resolves the repository and passes it to newInstance, which calls the constructor, and create
 * wraps a provider in a new factory.
 */
package com.telvovex.app.presentation.screens.settings;

import com.telvovex.app.data.repository.TranscriptionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TemplateEditViewModel_Factory implements Factory<TemplateEditViewModel> {
  private final Provider<TranscriptionRepository> repositoryProvider;

  public TemplateEditViewModel_Factory(Provider<TranscriptionRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public TemplateEditViewModel get() {
    // The repository is requested on every call, so whether view models share it is decided by the
    // provider's scope.
    return newInstance(repositoryProvider.get());
  }

  public static TemplateEditViewModel_Factory create(
      Provider<TranscriptionRepository> repositoryProvider) {
    return new TemplateEditViewModel_Factory(repositoryProvider);
  }

  public static TemplateEditViewModel newInstance(TranscriptionRepository repository) {
    return new TemplateEditViewModel(repository);
  }
}
