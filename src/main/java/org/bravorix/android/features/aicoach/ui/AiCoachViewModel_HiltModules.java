/*
 * Registers AiCoachViewModel in two Dagger map multibindings under the same key. KeyModule
 * contributes a true flag for that key, and BindsModule contributes the view model itself as a
 * ViewModel. Both use LazyClassKey, so the key is the class name as a string rather than a Class
 * object.
 */
package org.bravorix.android.features.aicoach.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AiCoachViewModel_HiltModules {
  private AiCoachViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AiCoachViewModel.class)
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
    @LazyClassKey(AiCoachViewModel.class)
    public abstract ViewModel binds(AiCoachViewModel viewModel);
  }
}
