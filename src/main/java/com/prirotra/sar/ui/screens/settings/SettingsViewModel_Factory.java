/*
 * Creates SettingsViewModel from four dependencies. The factory stores one provider per
 * dependency, and each get call pulls a value from every provider, in the constructor's order,
 * before handing them to newInstance. The create method and the public constructor are equivalent
 * ways to build the factory. newInstance lets callers that already hold the dependencies skip the
 * providers.
 */
package com.prirotra.sar.ui.screens.settings;

import android.content.Context;

import com.prirotra.sar.data.remote.PrirotraClient;
import com.prirotra.sar.data.repository.ProfilePhotoRepository;
import com.prirotra.sar.data.repository.UserProfileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  /**
   * The factory holds providers rather than values, so each get asks them anew. Whether that
   * yields the same object each time depends on the binding's scope.
   */
  private final Provider<UserProfileRepository> userProfileRepositoryProvider;

  private final Provider<PrirotraClient> prirotraClientProvider;

  private final Provider<ProfilePhotoRepository> profilePhotosProvider;

  private final Provider<Context> appContextProvider;

  public SettingsViewModel_Factory(
      Provider<UserProfileRepository> userProfileRepositoryProvider,
      Provider<PrirotraClient> prirotraClientProvider,
      Provider<ProfilePhotoRepository> profilePhotosProvider,
      Provider<Context> appContextProvider) {
    this.userProfileRepositoryProvider = userProfileRepositoryProvider;
    this.prirotraClientProvider = prirotraClientProvider;
    this.profilePhotosProvider = profilePhotosProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public SettingsViewModel get() {
    // The argument order must match newInstance: profile repository, client, photo repository,
    // then context.
    return newInstance(userProfileRepositoryProvider.get(), prirotraClientProvider.get(), profilePhotosProvider.get(), appContextProvider.get());
  }

  public static SettingsViewModel_Factory create(
      Provider<UserProfileRepository> userProfileRepositoryProvider,
      Provider<PrirotraClient> prirotraClientProvider,
      Provider<ProfilePhotoRepository> profilePhotosProvider,
      Provider<Context> appContextProvider) {
    return new SettingsViewModel_Factory(userProfileRepositoryProvider, prirotraClientProvider, profilePhotosProvider, appContextProvider);
  }

  public static SettingsViewModel newInstance(UserProfileRepository userProfileRepository,
      PrirotraClient prirotraClient, ProfilePhotoRepository profilePhotos, Context appContext) {
    return new SettingsViewModel(userProfileRepository, prirotraClient, profilePhotos, appContext);
  }
}
