/*
 * Supplies a PrirotraClient from AppModule's no-argument providePrirotraClient method; because the
 * factory holds no state, create always returns the same instance, built lazily through the nested
 * InstanceHolder.
 */
package com.prirotra.sar.di;

import com.prirotra.sar.data.remote.PrirotraClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidePrirotraClientFactory implements Factory<PrirotraClient> {
  @Override
  public PrirotraClient get() {
    return providePrirotraClient();
  }

  public static AppModule_ProvidePrirotraClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PrirotraClient providePrirotraClient() {
    // A null result from the module is rejected with an exception.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePrirotraClient());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvidePrirotraClientFactory INSTANCE = new AppModule_ProvidePrirotraClientFactory();
  }
}
