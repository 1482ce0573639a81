/*
 * Registers AnalyticsViewModel in two Dagger map multibindings under one key. KeyModule maps that
 * key to a true flag, and BindsModule maps it to the view model as a ViewModel. With LazyClassKey,
 * the key is the class-name string rather than the Class object.
 */
package org.bravorix.android.features.analytics.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AnalyticsViewModel_HiltModules {
  private AnalyticsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AnalyticsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AnalyticsViewModel.class)
    public abstract ViewModel binds(AnalyticsViewModel viewModel);
  }
}
