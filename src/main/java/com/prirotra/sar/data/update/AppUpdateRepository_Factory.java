/*
 * Builds an AppUpdateRepository from two injected providers, one for a Context and one for a
 * UserPreferencesDataStore. The constructor and create only store the providers; nothing is
 * resolved until get runs.
 */
package com.prirotra.sar.data.update;

import android.content.Context;

import com.prirotra.sar.data.local.UserPreferencesDataStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppUpdateRepository_Factory implements Factory<AppUpdateRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<UserPreferencesDataStore> prefsProvider;

  public AppUpdateRepository_Factory(Provider<Context> contextProvider,
      Provider<UserPreferencesDataStore> prefsProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public AppUpdateRepository get() {
    // Each call pulls values from both providers in constructor-argument order and constructs a
    // new repository, so this factory never caches an instance.
    return newInstance(contextProvider.get(), prefsProvider.get());
  }

  public static AppUpdateRepository_Factory create(Provider<Context> contextProvider,
      Provider<UserPreferencesDataStore> prefsProvider) {
    return new AppUpdateRepository_Factory(contextProvider, prefsProvider);
  }

  public static AppUpdateRepository newInstance(Context context,
      UserPreferencesDataStore prefs) {
    return new AppUpdateRepository(context, prefs);
  }
}
