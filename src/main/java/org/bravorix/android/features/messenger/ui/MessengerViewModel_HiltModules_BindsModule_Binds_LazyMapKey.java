package org.bravorix.android.features.messenger.ui;

/**
 * A reference to the @LazyClassKey classes and corresponding @ClassKey value for the Map contributions
 * in {@link MessengerViewModel_HiltModules.BindsModule#binds}.
 */
public final class MessengerViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Never assigned; its declared type ties this holder to the class named below.
   */
  static MessengerViewModel keepFieldType;

  /**
   * Must equal MessengerViewModel's fully qualified name or the key no longer matches.
   */
  public static String lazyClassKeyName = "org.bravorix.android.features.messenger.ui.MessengerViewModel";
}
