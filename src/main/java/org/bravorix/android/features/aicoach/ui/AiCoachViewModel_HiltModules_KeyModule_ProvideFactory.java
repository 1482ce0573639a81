/*
 * Supplies KeyModule's flag for the AiCoachViewModel key. create() returns one shared instance
 * kept in a holder class that is loaded lazily on first access. get() boxes the result of
 * KeyModule.provide(), which is always true.
 */
package org.bravorix.android.features.aicoach.ui;

import dagger.internal.Factory;

public final class AiCoachViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AiCoachViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AiCoachViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final AiCoachViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AiCoachViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
