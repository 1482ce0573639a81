/*
 * Records ClubViewModel's fully qualified name as the string key of the BindsModule map entry.
 */
package org.bravorix.android.features.club.ui;

public final class ClubViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "org.bravorix.android.features.club.ui.ClubViewModel";

  static ClubViewModel keepFieldType;
}
