/*
 * Registers MessengerViewModel with Hilt's view model map through two Dagger modules. BindsModule
 * maps the MessengerViewModel class key to the instance, typed as ViewModel. KeyModule maps the
 * same key to true.
 */
package org.bravorix.android.features.messenger.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MessengerViewModel_HiltModules {
  private MessengerViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MessengerViewModel.class)
    public abstract ViewModel binds(MessengerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MessengerViewModel.class)
    public static boolean provide() {
      // The true value carries no data of its own. The entry under the class key is what this
      // module adds to the map.
      return true;
    }
  }
}
