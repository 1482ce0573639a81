/*
 * Records ActivitiesViewModel's fully qualified name as the string key of the KeyModule map entry;
 * the name must match the class.
 */
package org.bravorix.android.features.feed.ui;

public final class ActivitiesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "org.bravorix.android.features.feed.ui.ActivitiesViewModel";

  static ActivitiesViewModel keepFieldType;
}
