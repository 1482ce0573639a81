/*
 * Groups two modules that register VersionCheckViewModel under its class key. One binds the
 * instance into a ViewModel map, and the other adds a true flag under the same key to a parallel
 * map.
 */
package org.bravorix.android.core.util;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class VersionCheckViewModel_HiltModules {
  private VersionCheckViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(VersionCheckViewModel.class)
    public abstract ViewModel binds(VersionCheckViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(VersionCheckViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
