/*
 * Declares the single method that injects a LocationTrackingService's dependent fields.
 */
package org.bravorix.android.core.service;

public interface LocationTrackingService_GeneratedInjector {
  void injectLocationTrackingService(LocationTrackingService locationTrackingService);
}
