/*
 * Builds HomeViewModel from a PrirotraClient, a UserPreferencesDataStore and an AuthRepository. The
 * three providers are stored by the constructor or by create and read only when get runs, so each
 * call yields a new view model with freshly resolved dependencies.
 */
package com.prirotra.sar.ui.screens.home;

import com.prirotra.sar.data.local.UserPreferencesDataStore;
import com.prirotra.sar.data.remote.PrirotraClient;
import com.prirotra.sar.data.repository.AuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<PrirotraClient> prirotraClientProvider;

  private final Provider<UserPreferencesDataStore> dataStoreProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  public HomeViewModel_Factory(Provider<PrirotraClient> prirotraClientProvider,
      Provider<UserPreferencesDataStore> dataStoreProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    this.prirotraClientProvider = prirotraClientProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public HomeViewModel get() {
    // Providers are read in the order PrirotraClient, data store, repository, which is also the
    // order of the HomeViewModel constructor parameters.
    return newInstance(prirotraClientProvider.get(), dataStoreProvider.get(), authRepositoryProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<PrirotraClient> prirotraClientProvider,
      Provider<UserPreferencesDataStore> dataStoreProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    return new HomeViewModel_Factory(prirotraClientProvider, dataStoreProvider, authRepositoryProvider);
  }

  /**
   * Bypasses the providers entirely, so callers holding ready dependencies can build a
   * HomeViewModel directly; no null checks are applied to the arguments here.
   */
  public static HomeViewModel newInstance(PrirotraClient prirotraClient,
      UserPreferencesDataStore dataStore, AuthRepository authRepository) {
    return new HomeViewModel(prirotraClient, dataStore, authRepository);
  }
}
