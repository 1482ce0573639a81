package org.bravorix.android.features.messenger.ui;

/**
 * A reference to the @LazyClassKey classes and corresponding @ClassKey value for the Map contributions
 * in {@link MessengerViewModel_HiltModules.KeyModule#provide}.
 */
public final class MessengerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Never assigned; its type links this holder to MessengerViewModel.
   */
  static MessengerViewModel keepFieldType;

  /**
   * Has to stay identical to the binds-side key name, or the two maps disagree.
   */
  public static String lazyClassKeyName = "org.bravorix.android.features.messenger.ui.MessengerViewModel";
}
