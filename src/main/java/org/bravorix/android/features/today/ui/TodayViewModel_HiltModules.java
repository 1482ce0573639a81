/*
 * Registers TodayViewModel in two Dagger maps keyed lazily by its class. BindsModule adds the view
 * model under the ViewModel type, and KeyModule adds a constant true under the same key.
 */
package org.bravorix.android.features.today.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TodayViewModel_HiltModules {
  private TodayViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TodayViewModel.class)
    public abstract ViewModel binds(TodayViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TodayViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
