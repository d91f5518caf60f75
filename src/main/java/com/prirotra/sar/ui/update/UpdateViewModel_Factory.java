/*
 * Builds UpdateViewModel from an AppUpdateRepository. The factory keeps a provider for the
 * repository, get fetches a repository on each call and passes it to newInstance, and create wraps
 * the constructor.
 */
package com.prirotra.sar.ui.update;

import com.prirotra.sar.data.update.AppUpdateRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateViewModel_Factory implements Factory<UpdateViewModel> {
  private final Provider<AppUpdateRepository> repositoryProvider;

  public UpdateViewModel_Factory(Provider<AppUpdateRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public UpdateViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static UpdateViewModel_Factory create(Provider<AppUpdateRepository> repositoryProvider) {
    return new UpdateViewModel_Factory(repositoryProvider);
  }

  /**
   * This is the direct construction path for callers that already hold a repository.
   */
  public static UpdateViewModel newInstance(AppUpdateRepository repository) {
    return new UpdateViewModel(repository);
  }
}
