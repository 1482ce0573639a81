/*
 * Records BadgeViewModel's fully qualified name as the string form of its lazy class key.
 */
package org.bravorix.android.core.util;

public final class BadgeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "org.bravorix.android.core.util.BadgeViewModel";

  static BadgeViewModel keepFieldType;
}
