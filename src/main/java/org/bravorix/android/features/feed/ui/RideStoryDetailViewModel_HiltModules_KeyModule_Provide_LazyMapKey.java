/*
 * Holds the KeyModule entry's lazy map key as the view model's full class name, with a typed,
 * unassigned field of that class.
 */
package org.bravorix.android.features.feed.ui;

public final class RideStoryDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "org.bravorix.android.features.feed.ui.RideStoryDetailViewModel";

  static RideStoryDetailViewModel keepFieldType;
}
