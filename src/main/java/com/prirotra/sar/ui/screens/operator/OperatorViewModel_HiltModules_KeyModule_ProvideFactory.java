/*
 * Exposes KeyModule.provide as a Factory of Boolean, and get boxes the constant true. create
 * always returns one shared instance, which sits in a nested holder class so that it is built
 * lazily on first use.
 */
package com.prirotra.sar.ui.screens.operator;

import dagger.internal.Factory;

public final class OperatorViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static OperatorViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return OperatorViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final OperatorViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new OperatorViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
