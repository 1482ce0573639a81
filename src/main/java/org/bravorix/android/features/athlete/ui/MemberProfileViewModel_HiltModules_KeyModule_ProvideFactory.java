/*
 * Wraps KeyModule's constant true in a Dagger Factory of Boolean. create returns a single shared
 * instance, and get boxes the result of provide.
 */
package org.bravorix.android.features.athlete.ui;

import dagger.internal.Factory;

/**
 * This class should only be referenced by generated code!
 */
public final class MemberProfileViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MemberProfileViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MemberProfileViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder class defers creation of INSTANCE until create first runs, and JVM class
   * initialization makes it happen once without locks.
   */
  private static final class InstanceHolder {
    private static final MemberProfileViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MemberProfileViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
