/*
 * Supplies a ProfilePhotoRepository by passing a Context and a UserPreferencesDataStore to
 * AppModule's provideProfilePhotoRepository, each resolved from its provider only when get is
 * called. The static provide method can also be called directly with ready values, skipping the
 * providers.
 */
package com.prirotra.sar.di;

import android.content.Context;

import com.prirotra.sar.data.local.UserPreferencesDataStore;
import com.prirotra.sar.data.repository.ProfilePhotoRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideProfilePhotoRepositoryFactory implements Factory<ProfilePhotoRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<UserPreferencesDataStore> dataStoreProvider;

  public AppModule_ProvideProfilePhotoRepositoryFactory(Provider<Context> contextProvider,
      Provider<UserPreferencesDataStore> dataStoreProvider) {
    this.contextProvider = contextProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public ProfilePhotoRepository get() {
    // Providers are read in the same order as the module method's parameters, context first and
    // then the data store.
    return provideProfilePhotoRepository(contextProvider.get(), dataStoreProvider.get());
  }

  public static AppModule_ProvideProfilePhotoRepositoryFactory create(
      Provider<Context> contextProvider,
      Provider<UserPreferencesDataStore> dataStoreProvider) {
    return new AppModule_ProvideProfilePhotoRepositoryFactory(contextProvider, dataStoreProvider);
  }

  public static ProfilePhotoRepository provideProfilePhotoRepository(Context context,
      UserPreferencesDataStore dataStore) {
    // A null from the module method fails here with an exception instead of reaching the places
    // that inject the repository.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideProfilePhotoRepository(context, dataStore));
  }
}
