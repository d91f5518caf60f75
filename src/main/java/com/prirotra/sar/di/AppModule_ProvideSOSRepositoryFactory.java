/*
 * Assembles the SOSRepository from three dependencies: a fused location client, a PrirotraClient and
 * a UserPreferencesDataStore. The providers are captured at construction and queried only inside
 * get, which hands the three results to AppModule's provideSOSRepository and null-checks what
 * comes back. This factory keeps no instance between calls, so every get goes back through the
 * module method.
 */
package com.prirotra.sar.di;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.prirotra.sar.data.local.UserPreferencesDataStore;
import com.prirotra.sar.data.remote.PrirotraClient;
import com.prirotra.sar.data.repository.SOSRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideSOSRepositoryFactory implements Factory<SOSRepository> {
  private final Provider<FusedLocationProviderClient> locationClientProvider;

  private final Provider<PrirotraClient> prirotraClientProvider;

  private final Provider<UserPreferencesDataStore> dataStoreProvider;

  public AppModule_ProvideSOSRepositoryFactory(
      Provider<FusedLocationProviderClient> locationClientProvider,
      Provider<PrirotraClient> prirotraClientProvider,
      Provider<UserPreferencesDataStore> dataStoreProvider) {
    this.locationClientProvider = locationClientProvider;
    this.prirotraClientProvider = prirotraClientProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public SOSRepository get() {
    // Argument order must stay location client, then PrirotraClient, then data store, matching the
    // parameter list of the module method.
    return provideSOSRepository(locationClientProvider.get(), prirotraClientProvider.get(), dataStoreProvider.get());
  }

  public static AppModule_ProvideSOSRepositoryFactory create(
      Provider<FusedLocationProviderClient> locationClientProvider,
      Provider<PrirotraClient> prirotraClientProvider,
      Provider<UserPreferencesDataStore> dataStoreProvider) {
    return new AppModule_ProvideSOSRepositoryFactory(locationClientProvider, prirotraClientProvider, dataStoreProvider);
  }

  public static SOSRepository provideSOSRepository(FusedLocationProviderClient locationClient,
      PrirotraClient prirotraClient, UserPreferencesDataStore dataStore) {
    // A null return from the module method is rejected here with an exception.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSOSRepository(locationClient, prirotraClient, dataStore));
  }
}
