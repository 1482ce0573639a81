package org.bravorix.android.features.profile.ui;

/**
 * A reference to the @LazyClassKey classes and corresponding @ClassKey value for the Map contributions
 * in {@link ProfileViewModel_HiltModules.KeyModule#provide}.
 */
public final class ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Never assigned; its type links this holder to ProfileViewModel.
   */
  static ProfileViewModel keepFieldType;

  /**
   * Must stay identical to the binds-side key name, or the two maps disagree.
   */
  public static String lazyClassKeyName = "org.bravorix.android.features.profile.ui.ProfileViewModel";
}
