/*
 * Supplies KeyModule's flag for the AnalyticsViewModel key. create() hands out a single instance
 * created lazily through a nested holder class. get() boxes KeyModule.provide(), whose value is
 * always true.
 */
package org.bravorix.android.features.analytics.ui;

import dagger.internal.Factory;

public final class AnalyticsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AnalyticsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AnalyticsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final AnalyticsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AnalyticsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
