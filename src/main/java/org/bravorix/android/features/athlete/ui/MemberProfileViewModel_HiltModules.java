/*
 * Registers MemberProfileViewModel in Dagger's ViewModel multibindings. BindsModule maps the class
 * key to the instance under its ViewModel type, and KeyModule maps the same key to true, recording
 * that the class has an entry.
 */
package org.bravorix.android.features.athlete.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * This class should only be referenced by generated code!
 */
public final class MemberProfileViewModel_HiltModules {
  private MemberProfileViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MemberProfileViewModel.class)
    public abstract ViewModel binds(MemberProfileViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MemberProfileViewModel.class)
    public static boolean provide() {
      // Constant true; only the key's presence in the map carries meaning.
      return true;
    }
  }
}
