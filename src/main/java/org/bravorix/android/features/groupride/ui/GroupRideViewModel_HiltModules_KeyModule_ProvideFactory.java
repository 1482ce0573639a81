/*
 * Dagger factory for the KeyModule flag. create always returns one shared instance kept in a
 * nested holder class. get boxes the result of provide, which delegates to KeyModule.provide and
 * so yields true.
 */
package org.bravorix.android.features.groupride.ui;

import dagger.internal.Factory;

public final class GroupRideViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GroupRideViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GroupRideViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initialises the holder on first access, so the single instance is built lazily and
   * only once.
   */
  private static final class InstanceHolder {
    private static final GroupRideViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GroupRideViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
