/*
 * Supplies the constant true flag for BadgeViewModel's key-map entry. create returns one shared
 * instance, and get boxes the result of the static provide.
 */
package org.bravorix.android.core.util;

import dagger.internal.Factory;

public final class BadgeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BadgeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BadgeViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class creates INSTANCE only when create first touches it, and class initialisation
   * makes that creation thread-safe.
   */
  private static final class InstanceHolder {
    private static final BadgeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BadgeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
