/*
 * Records CalendarViewModel's fully qualified name as the string key of the KeyModule map entry;
 * the name must match the class.
 */
package org.bravorix.android.features.calendar.ui;

public final class CalendarViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "org.bravorix.android.features.calendar.ui.CalendarViewModel";

  static CalendarViewModel keepFieldType;
}
