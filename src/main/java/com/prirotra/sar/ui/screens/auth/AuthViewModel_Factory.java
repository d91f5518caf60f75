/*
 * Constructs AuthViewModel instances from a Context, an AuthRepository and an OtpService, each
 * drawn from its own provider. get resolves all three at call time and builds a new view model on
 * every call, while the static newInstance does the same from values the caller already holds.
 */
package com.prirotra.sar.ui.screens.auth;

import android.content.Context;

import com.prirotra.sar.data.remote.OtpService;
import com.prirotra.sar.data.repository.AuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<OtpService> otpServiceProvider;

  public AuthViewModel_Factory(Provider<Context> appContextProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<OtpService> otpServiceProvider) {
    this.appContextProvider = appContextProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.otpServiceProvider = otpServiceProvider;
  }

  @Override
  public AuthViewModel get() {
    // Providers are queried in constructor-parameter order (context, repository, then OTP
    // service), so any work a provider does also runs in that order; the view model is never
    // cached here.
    return newInstance(appContextProvider.get(), authRepositoryProvider.get(), otpServiceProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<OtpService> otpServiceProvider) {
    return new AuthViewModel_Factory(appContextProvider, authRepositoryProvider, otpServiceProvider);
  }

  public static AuthViewModel newInstance(Context appContext, AuthRepository authRepository,
      OtpService otpService) {
    return new AuthViewModel(appContext, authRepository, otpService);
  }
}
