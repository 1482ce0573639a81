/*
 * Holds the class-name string that keys the BindsModule map entry for TrainingGoalsViewModel.
 */
package org.bravorix.android.features.analytics.ui;

public final class TrainingGoalsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TrainingGoalsViewModel keepFieldType;

  public static String lazyClassKeyName = "org.bravorix.android.features.analytics.ui.TrainingGoalsViewModel";
}
