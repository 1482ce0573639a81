package org.bravorix.android.core.notifications;

/**
 * Injects fields into an BravoRixMessagingService the caller already created.
 */
public interface BravoRixMessagingService_GeneratedInjector {
  void injectBravoRixMessagingService(BravoRixMessagingService bravoRixMessagingService);
}
