/*
 * Builds OperatorViewModel instances for Dagger. The factory holds a Context provider, and on each
 * get call it asks that provider for a context and passes it to the constructor through
 * newInstance.
 */
package com.prirotra.sar.ui.screens.operator;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OperatorViewModel_Factory implements Factory<OperatorViewModel> {
  private final Provider<Context> ctxProvider;

  public OperatorViewModel_Factory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public OperatorViewModel get() {
    return newInstance(ctxProvider.get());
  }

  public static OperatorViewModel_Factory create(Provider<Context> ctxProvider) {
    return new OperatorViewModel_Factory(ctxProvider);
  }

  public static OperatorViewModel newInstance(Context ctx) {
    return new OperatorViewModel(ctx);
  }
}
