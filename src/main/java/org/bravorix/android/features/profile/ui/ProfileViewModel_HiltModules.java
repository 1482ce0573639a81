/*
 * Registers ProfileViewModel with Hilt's view model map through two Dagger modules. BindsModule
 * maps the ProfileViewModel class key to the instance, typed as ViewModel. KeyModule maps the same
 * key to true.
 */
package org.bravorix.android.features.profile.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProfileViewModel_HiltModules {
  private ProfileViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ProfileViewModel.class)
    public abstract ViewModel binds(ProfileViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ProfileViewModel.class)
    public static boolean provide() {
      // The true value carries no data of its own. The entry under the class key is what this
      // module adds to the map.
      return true;
    }
  }
}
