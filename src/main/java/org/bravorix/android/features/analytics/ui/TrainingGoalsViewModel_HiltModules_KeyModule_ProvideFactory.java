/*
 * Supplies KeyModule's flag for the TrainingGoalsViewModel key. create() returns one shared
 * instance built lazily by a nested holder class on first access. get() boxes KeyModule.provide(),
 * which always returns true.
 */
package org.bravorix.android.features.analytics.ui;

import dagger.internal.Factory;

public final class TrainingGoalsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TrainingGoalsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TrainingGoalsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final TrainingGoalsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TrainingGoalsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
