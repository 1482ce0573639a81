/*
 * Completes a BravoRixMessagingService that something else has already created by writing a
 * NotificationHelper, taken from the injected provider, into its notificationHelper field.
 */
package org.bravorix.android.core.notifications;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BravoRixMessagingService_MembersInjector implements MembersInjector<BravoRixMessagingService> {
  private final Provider<NotificationHelper> notificationHelperProvider;

  public BravoRixMessagingService_MembersInjector(
      Provider<NotificationHelper> notificationHelperProvider) {
    this.notificationHelperProvider = notificationHelperProvider;
  }

  public static MembersInjector<BravoRixMessagingService> create(
      Provider<NotificationHelper> notificationHelperProvider) {
    return new BravoRixMessagingService_MembersInjector(notificationHelperProvider);
  }

  /**
   * This must run after the instance exists and before code on it reads notificationHelper,
   * because the field is set only here.
   */
  @Override
  public void injectMembers(BravoRixMessagingService instance) {
    // A NotificationHelper is requested from the provider on each injection, so repeated calls can
    // assign a different object.
    injectNotificationHelper(instance, notificationHelperProvider.get());
  }

  public static void injectNotificationHelper(BravoRixMessagingService instance,
      NotificationHelper notificationHelper) {
    // The assignment writes the field directly, so the field must be visible from this package;
    // making it private would break this line.
    instance.notificationHelper = notificationHelper;
  }
}
