/*
 * Supplies KeyModule's boolean map value to Dagger through one shared instance. get() boxes the
 * result of provide(), which only forwards to KeyModule.provide().
 */
package org.bravorix.android.features.messenger.ui;

import dagger.internal.Factory;

public final class MessengerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MessengerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MessengerViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * By Java's class initialization rules, INSTANCE is not created until create() first touches
   * this holder.
   */
  private static final class InstanceHolder {
    private static final MessengerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MessengerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
