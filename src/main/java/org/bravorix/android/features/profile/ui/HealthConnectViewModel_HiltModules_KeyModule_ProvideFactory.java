/*
 * Supplies KeyModule's boolean map value to Dagger through one shared instance. get() boxes the
 * result of provide(), which only forwards to
 * HealthConnectViewModel_HiltModules.KeyModule.provide().
 */
package org.bravorix.android.features.profile.ui;

import dagger.internal.Factory;

public final class HealthConnectViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static HealthConnectViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return HealthConnectViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * By Java's class initialization rules, INSTANCE is not created until create() first touches
   * this holder.
   */
  private static final class InstanceHolder {
    private static final HealthConnectViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HealthConnectViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
