package org.bravorix.android.features.profile.ui;

/**
 * A reference to the @LazyClassKey classes and corresponding @ClassKey value for the Map contributions
 * in {@link ProfileViewModel_HiltModules.BindsModule#binds}.
 */
public final class ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Never assigned; its type ties this holder to ProfileViewModel.
   */
  static ProfileViewModel keepFieldType;

  /**
   * Must equal ProfileViewModel's fully qualified name for the key to match.
   */
  public static String lazyClassKeyName = "org.bravorix.android.features.profile.ui.ProfileViewModel";
}
