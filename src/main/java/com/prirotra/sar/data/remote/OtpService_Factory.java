/*
 * Supplies OtpService objects through Dagger's Factory interface; every get call builds a fresh
 * OtpService from the UserPreferencesDataStore its provider gives.
 */
package com.prirotra.sar.data.remote;

import com.prirotra.sar.data.local.UserPreferencesDataStore;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class OtpService_Factory implements Factory<OtpService> {
  private final Provider<UserPreferencesDataStore> prefsProvider;

  public OtpService_Factory(Provider<UserPreferencesDataStore> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public OtpService get() {
    return newInstance(prefsProvider.get());
  }

  public static OtpService_Factory create(Provider<UserPreferencesDataStore> prefsProvider) {
    return new OtpService_Factory(prefsProvider);
  }

  public static OtpService newInstance(UserPreferencesDataStore prefs) {
    return new OtpService(prefs);
  }
}
