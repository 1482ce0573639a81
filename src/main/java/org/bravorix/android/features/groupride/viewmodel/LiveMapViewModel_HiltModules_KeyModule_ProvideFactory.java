/*
 * Supplies KeyModule's boolean map value to Dagger through one shared instance. get() boxes the
 * result of provide(), which only forwards to KeyModule.provide().
 */
package org.bravorix.android.features.groupride.viewmodel;

import dagger.internal.Factory;

public final class LiveMapViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LiveMapViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LiveMapViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * By Java's class initialization rules, INSTANCE is not created until create() first touches
   * this holder.
   */
  private static final class InstanceHolder {
    private static final LiveMapViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LiveMapViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
