/*
 * Records FeedViewModel's fully qualified name as the string key of the KeyModule map entry.
 */
package org.bravorix.android.features.feed.ui;

public final class FeedViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "org.bravorix.android.features.feed.ui.FeedViewModel";

  static FeedViewModel keepFieldType;
}
