package org.bravorix.android.features.auth.ui;

/**
 * This class should only be referenced by generated code!
 */
public final class AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AuthViewModel keepFieldType;

  /**
   * Map key string; it must equal AuthViewModel's fully qualified class name.
   */
  public static String lazyClassKeyName = "org.bravorix.android.features.auth.ui.AuthViewModel";
}
