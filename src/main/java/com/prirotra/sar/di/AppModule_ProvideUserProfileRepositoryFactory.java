/*
 * Supplies a UserProfileRepository by resolving a UserPreferencesDataStore from its provider and
 * handing it to AppModule's provideUserProfileRepository, once for every get call.
 */
package com.prirotra.sar.di;

import com.prirotra.sar.data.local.UserPreferencesDataStore;
import com.prirotra.sar.data.repository.UserProfileRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideUserProfileRepositoryFactory implements Factory<UserProfileRepository> {
  private final Provider<UserPreferencesDataStore> dataStoreProvider;

  public AppModule_ProvideUserProfileRepositoryFactory(
      Provider<UserPreferencesDataStore> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public UserProfileRepository get() {
    return provideUserProfileRepository(dataStoreProvider.get());
  }

  /**
   * Each create call makes a new factory around the given provider; there is no shared instance
   * because each factory holds its own provider.
   */
  public static AppModule_ProvideUserProfileRepositoryFactory create(
      Provider<UserPreferencesDataStore> dataStoreProvider) {
    return new AppModule_ProvideUserProfileRepositoryFactory(dataStoreProvider);
  }

  public static UserProfileRepository provideUserProfileRepository(
      UserPreferencesDataStore dataStore) {
    // A null from the module method is turned into an exception here, so callers never see a null
    // repository.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideUserProfileRepository(dataStore));
  }
}
