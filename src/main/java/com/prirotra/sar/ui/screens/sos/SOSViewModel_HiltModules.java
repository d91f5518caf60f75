/*
 * Puts SOSViewModel into two Dagger maps keyed by its class. BindsModule binds the instance as a
 * ViewModel, and KeyModule binds true under the same key.
 */
package com.prirotra.sar.ui.screens.sos;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SOSViewModel_HiltModules {
  private SOSViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SOSViewModel.class)
    public abstract ViewModel binds(SOSViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SOSViewModel.class)
    public static boolean provide() {
      // This is a fixed true, so the map entry itself is what records the class.
      return true;
    }
  }
}
