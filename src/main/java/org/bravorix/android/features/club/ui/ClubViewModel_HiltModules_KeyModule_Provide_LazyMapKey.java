/*
 * Records ClubViewModel's fully qualified name as the string key of the KeyModule map entry.
 */
package org.bravorix.android.features.club.ui;

public final class ClubViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "org.bravorix.android.features.club.ui.ClubViewModel";

  static ClubViewModel keepFieldType;
}
