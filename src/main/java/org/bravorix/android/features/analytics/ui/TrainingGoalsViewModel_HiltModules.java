/*
 * Registers TrainingGoalsViewModel in two Dagger map multibindings sharing one key. KeyModule maps
 * the key to a true flag, and BindsModule maps it to the view model exposed as a ViewModel.
 * Because LazyClassKey is used, the key is the class name as a string.
 */
package org.bravorix.android.features.analytics.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TrainingGoalsViewModel_HiltModules {
  private TrainingGoalsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TrainingGoalsViewModel.class)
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
    @LazyClassKey(TrainingGoalsViewModel.class)
    public abstract ViewModel binds(TrainingGoalsViewModel viewModel);
  }
}
