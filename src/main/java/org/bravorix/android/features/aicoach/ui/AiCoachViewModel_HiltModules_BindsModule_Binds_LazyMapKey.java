/*
 * Holds the class-name string that keys the BindsModule map entry for AiCoachViewModel.
 */
package org.bravorix.android.features.aicoach.ui;

public final class AiCoachViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AiCoachViewModel keepFieldType;

  public static String lazyClassKeyName = "org.bravorix.android.features.aicoach.ui.AiCoachViewModel";
}
