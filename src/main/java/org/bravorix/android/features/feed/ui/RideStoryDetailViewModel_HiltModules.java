/*
 * Adds RideStoryDetailViewModel to two Dagger map multibindings, both under the same lazy class
 * key. BindsModule maps the key to the injected instance, upcast to ViewModel. KeyModule maps the
 * key to a Boolean flag.
 */
package org.bravorix.android.features.feed.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RideStoryDetailViewModel_HiltModules {
  private RideStoryDetailViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @LazyClassKey(RideStoryDetailViewModel.class)
    public abstract ViewModel binds(RideStoryDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @LazyClassKey(RideStoryDetailViewModel.class)
    public static boolean provide() {
      // The flag is always true, so this entry holds nothing beyond its key.
      return true;
    }
  }
}
