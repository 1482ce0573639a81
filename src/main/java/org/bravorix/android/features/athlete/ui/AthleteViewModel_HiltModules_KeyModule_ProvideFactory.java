/*
 * Exposes KeyModule's constant true as a Dagger Factory of Boolean. create hands out one shared
 * instance, and get boxes the primitive result of provide.
 */
package org.bravorix.android.features.athlete.ui;

import dagger.internal.Factory;

/**
 * This class should only be referenced by generated code!
 */
public final class AthleteViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AthleteViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AthleteViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the JVM initializes INSTANCE once, on the first create call, with no explicit
   * locking.
   */
  private static final class InstanceHolder {
    private static final AthleteViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AthleteViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
