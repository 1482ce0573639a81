package org.bravorix.android.features.athlete.ui;

/**
 * This class should only be referenced by generated code!
 */
public final class MemberProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static MemberProfileViewModel keepFieldType;

  /**
   * Map key string; it must equal MemberProfileViewModel's fully qualified class name.
   */
  public static String lazyClassKeyName = "org.bravorix.android.features.athlete.ui.MemberProfileViewModel";
}
