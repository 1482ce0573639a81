/*
 * Keeps the LiveMapViewModel type referenced and stores its class name as the lazy map key.
 */
package org.bravorix.android.features.groupride.viewmodel;

public final class LiveMapViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static LiveMapViewModel keepFieldType;

  public static String lazyClassKeyName = "org.bravorix.android.features.groupride.viewmodel.LiveMapViewModel";
}
