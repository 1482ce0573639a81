/*
 * Holds the fully qualified class name used as the lazy map key for KeyModule's boolean entry.
 */
package org.bravorix.android.features.today.ui;

public final class TodayViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "org.bravorix.android.features.today.ui.TodayViewModel";

  static TodayViewModel keepFieldType;
}
