package org.bravorix.android.features.athlete.ui;

/**
 * This class should only be referenced by generated code!
 */
public final class AthleteViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AthleteViewModel keepFieldType;

  /**
   * Map key string; it must equal AthleteViewModel's fully qualified class name.
   */
  public static String lazyClassKeyName = "org.bravorix.android.features.athlete.ui.AthleteViewModel";
}
