/*
 * Exposes KeyModule.provide as a Dagger Factory of Boolean. create hands out one shared instance
 * from InstanceHolder, and both get and the static provide return the module's constant true.
 */
package org.bravorix.android.features.feed.ui;

import dagger.internal.Factory;

public final class ActivitiesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxes the primitive result to satisfy Factory<Boolean>.
    return provide();
  }

  public static ActivitiesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ActivitiesViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder is initialized on first access, so the JVM builds INSTANCE lazily and only once.
   */
  private static final class InstanceHolder {
    private static final ActivitiesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ActivitiesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
