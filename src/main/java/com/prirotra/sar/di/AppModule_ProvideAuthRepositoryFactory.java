/*
 * Supplies the AuthRepository returned by AppModule's provideAuthRepository method, feeding it a
 * UserPreferencesDataStore pulled from the stored provider each time get is called.
 */
package com.prirotra.sar.di;

import com.prirotra.sar.data.local.UserPreferencesDataStore;
import com.prirotra.sar.data.repository.AuthRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideAuthRepositoryFactory implements Factory<AuthRepository> {
  private final Provider<UserPreferencesDataStore> dataStoreProvider;

  public AppModule_ProvideAuthRepositoryFactory(
      Provider<UserPreferencesDataStore> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public AuthRepository get() {
    return provideAuthRepository(dataStoreProvider.get());
  }

  public static AppModule_ProvideAuthRepositoryFactory create(
      Provider<UserPreferencesDataStore> dataStoreProvider) {
    return new AppModule_ProvideAuthRepositoryFactory(dataStoreProvider);
  }

  public static AuthRepository provideAuthRepository(UserPreferencesDataStore dataStore) {
    // checkNotNullFromProvides turns a null result from the module method into an exception, so
    // anything injected through this path never receives a null AuthRepository.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAuthRepository(dataStore));
  }
}
