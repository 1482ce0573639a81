/*
 * Groups two modules that register BadgeViewModel under its class key. One binds the instance into
 * a ViewModel map, and the other puts a true flag into a parallel map under the same key.
 */
package org.bravorix.android.core.util;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BadgeViewModel_HiltModules {
  private BadgeViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BadgeViewModel.class)
    public abstract ViewModel binds(BadgeViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BadgeViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
