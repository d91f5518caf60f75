/*
 * Lists UpdateViewModel in two Dagger maps under its class key. BindsModule maps the key to the
 * instance as a ViewModel, and KeyModule maps it to true.
 */
package com.prirotra.sar.ui.update;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class UpdateViewModel_HiltModules {
  private UpdateViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(UpdateViewModel.class)
    public abstract ViewModel binds(UpdateViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(UpdateViewModel.class)
    public static boolean provide() {
      // The value is always true, so the key, not this value, tells the entries apart.
      return true;
    }
  }
}
