/*
 * Holds the binds entry's lazy map key as the view model's full class name, with a typed,
 * unassigned field of that class.
 */
package org.bravorix.android.features.groupride.ui;

public final class GroupRideViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "org.bravorix.android.features.groupride.ui.GroupRideViewModel";

  static GroupRideViewModel keepFieldType;
}
