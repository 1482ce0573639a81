/*
 * Exposes KeyModule.provide as a Dagger Factory of Boolean. create hands out one shared instance
 * from InstanceHolder, and both get and the static provide return the module's constant true.
 */
package org.bravorix.android.features.club.ui;

import dagger.internal.Factory;

public final class ClubViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxes the primitive result to satisfy Factory<Boolean>.
    return provide();
  }

  public static ClubViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ClubViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder is initialized on first access, so the JVM builds INSTANCE lazily and only once.
   */
  private static final class InstanceHolder {
    private static final ClubViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ClubViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
