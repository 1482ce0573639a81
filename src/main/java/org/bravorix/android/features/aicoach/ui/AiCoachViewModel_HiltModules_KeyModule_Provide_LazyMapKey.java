/*
 * Holds the class-name string that keys the KeyModule map entry for AiCoachViewModel.
 */
package org.bravorix.android.features.aicoach.ui;

public final class AiCoachViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AiCoachViewModel keepFieldType;

  public static String lazyClassKeyName = "org.bravorix.android.features.aicoach.ui.AiCoachViewModel";
}
