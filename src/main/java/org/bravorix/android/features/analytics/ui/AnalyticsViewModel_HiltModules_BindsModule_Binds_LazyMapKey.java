/*
 * Holds the class-name string that keys the BindsModule map entry for AnalyticsViewModel.
 */
package org.bravorix.android.features.analytics.ui;

public final class AnalyticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AnalyticsViewModel keepFieldType;

  public static String lazyClassKeyName = "org.bravorix.android.features.analytics.ui.AnalyticsViewModel";
}
