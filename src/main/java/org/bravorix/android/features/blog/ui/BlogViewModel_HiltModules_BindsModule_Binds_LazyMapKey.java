/*
 * Records BlogViewModel's fully qualified name as the string key of the BindsModule map entry.
 */
package org.bravorix.android.features.blog.ui;

public final class BlogViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "org.bravorix.android.features.blog.ui.BlogViewModel";

  static BlogViewModel keepFieldType;
}
