/*
 * Records ActivityDetailViewModel's fully qualified name as the string key of the BindsModule map
 * entry; the name must match the class.
 */
package org.bravorix.android.features.feed.ui;

public final class ActivityDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "org.bravorix.android.features.feed.ui.ActivityDetailViewModel";

  static ActivityDetailViewModel keepFieldType;
}
