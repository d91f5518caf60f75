/*
 * Registers OperatorViewModel in two Dagger map multibindings keyed by its class. Both modules
 * must use the same key so that their entries line up.
 */
package com.prirotra.sar.ui.screens.operator;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class OperatorViewModel_HiltModules {
  private OperatorViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(OperatorViewModel.class)
    public abstract ViewModel binds(OperatorViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(OperatorViewModel.class)
    public static boolean provide() {
      // The flag never varies, so the map entry is told apart only by its class key.
      return true;
    }
  }
}
