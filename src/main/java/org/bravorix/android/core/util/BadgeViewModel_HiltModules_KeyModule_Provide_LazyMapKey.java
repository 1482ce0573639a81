/*
 * Stores BadgeViewModel's fully qualified name as the lazy class key for its flag-map entry.
 */
package org.bravorix.android.core.util;

public final class BadgeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "org.bravorix.android.core.util.BadgeViewModel";

  static BadgeViewModel keepFieldType;
}
