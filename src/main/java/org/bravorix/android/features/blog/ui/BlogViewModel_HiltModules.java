/*
 * Declares two Dagger modules that register BlogViewModel in map multibindings keyed through
 * @LazyClassKey: BindsModule maps the key to the view model typed as ViewModel, and KeyModule maps
 * the same key to true.
 */
package org.bravorix.android.features.blog.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BlogViewModel_HiltModules {
  private BlogViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * With no body, the binding reuses whatever provides BlogViewModel and exposes it as a
     * ViewModel map value.
     */
    @Binds
    @IntoMap
    @LazyClassKey(BlogViewModel.class)
    public abstract ViewModel binds(BlogViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BlogViewModel.class)
    public static boolean provide() {
      // The value is constant, so only the key tells these entries apart.
      return true;
    }
  }
}
