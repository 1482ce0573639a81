/*
 * Records FeedViewModel's fully qualified name as the string key of the BindsModule map entry.
 */
package org.bravorix.android.features.feed.ui;

public final class FeedViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "org.bravorix.android.features.feed.ui.FeedViewModel";

  static FeedViewModel keepFieldType;
}
