/*
 * Supplies SOSViewModel to Dagger. The factory keeps four providers, one per constructor argument.
 * get resolves each of them on every call and forwards the results to newInstance, which calls the
 * constructor directly. The static create method is a shorthand for the constructor, and
 * newInstance serves callers that already hold the context, SOS repository, profile repository and
 * client.
 */
package com.prirotra.sar.ui.screens.sos;

import android.content.Context;

import com.prirotra.sar.data.remote.PrirotraClient;
import com.prirotra.sar.data.repository.SOSRepository;
import com.prirotra.sar.data.repository.UserProfileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SOSViewModel_Factory implements Factory<SOSViewModel> {
  /**
   * Each field is final and set once, and the factory keeps no other state, so get may be called
   * repeatedly.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<SOSRepository> sosRepositoryProvider;

  private final Provider<UserProfileRepository> userProfileRepositoryProvider;

  private final Provider<PrirotraClient> prirotraClientProvider;

  public SOSViewModel_Factory(Provider<Context> appContextProvider,
      Provider<SOSRepository> sosRepositoryProvider,
      Provider<UserProfileRepository> userProfileRepositoryProvider,
      Provider<PrirotraClient> prirotraClientProvider) {
    this.appContextProvider = appContextProvider;
    this.sosRepositoryProvider = sosRepositoryProvider;
    this.userProfileRepositoryProvider = userProfileRepositoryProvider;
    this.prirotraClientProvider = prirotraClientProvider;
  }

  @Override
  public SOSViewModel get() {
    // The provider calls run left to right, context first, matching the constructor's parameter
    // order.
    return newInstance(appContextProvider.get(), sosRepositoryProvider.get(), userProfileRepositoryProvider.get(), prirotraClientProvider.get());
  }

  public static SOSViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<SOSRepository> sosRepositoryProvider,
      Provider<UserProfileRepository> userProfileRepositoryProvider,
      Provider<PrirotraClient> prirotraClientProvider) {
    return new SOSViewModel_Factory(appContextProvider, sosRepositoryProvider, userProfileRepositoryProvider, prirotraClientProvider);
  }

  public static SOSViewModel newInstance(Context appContext, SOSRepository sosRepository,
      UserProfileRepository userProfileRepository, PrirotraClient prirotraClient) {
    return new SOSViewModel(appContext, sosRepository, userProfileRepository, prirotraClient);
  }
}
