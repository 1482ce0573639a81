package org.bravorix.android.features.profile.ui;

/**
 * A reference to the @LazyClassKey classes and corresponding @ClassKey value for the Map contributions
 * in {@link HealthConnectViewModel_HiltModules.BindsModule#binds}.
 */
public final class HealthConnectViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Never assigned; its type ties this holder to HealthConnectViewModel.
   */
  static HealthConnectViewModel keepFieldType;

  /**
   * Must equal HealthConnectViewModel's fully qualified name for the key to match.
   */
  public static String lazyClassKeyName = "org.bravorix.android.features.profile.ui.HealthConnectViewModel";
}
