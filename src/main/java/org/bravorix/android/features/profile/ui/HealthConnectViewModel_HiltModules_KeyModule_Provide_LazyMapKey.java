package org.bravorix.android.features.profile.ui;

/**
 * A reference to the @LazyClassKey classes and corresponding @ClassKey value for the Map contributions
 * in {@link HealthConnectViewModel_HiltModules.KeyModule#provide}.
 */
public final class HealthConnectViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Never assigned; its type links this holder to HealthConnectViewModel.
   */
  static HealthConnectViewModel keepFieldType;

  /**
   * Must match the binds-side key name exactly, or the two maps disagree.
   */
  public static String lazyClassKeyName = "org.bravorix.android.features.profile.ui.HealthConnectViewModel";
}
