package org.bravorix.android.core.service;

import android.app.Service;

import dagger.hilt.internal.GeneratedComponentManager;

/**
 * Superclass of LocationTrackingService that fills its @Inject fields in onCreate, before the
 * subclass's own onCreate body runs. The fields come from the application's component, which
 * implements LocationTrackingService_GeneratedInjector through
 * LocationTrackingService_MembersInjector.
 */
public abstract class Hilt_LocationTrackingService extends Service {
  private boolean injected = false;

  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      componentInjector().injectLocationTrackingService((LocationTrackingService) this);
    }
  }

  /**
   * The application must implement GeneratedComponentManager, and its component
   * LocationTrackingService_GeneratedInjector.
   */
  private LocationTrackingService_GeneratedInjector componentInjector() {
    return (LocationTrackingService_GeneratedInjector)
        ((GeneratedComponentManager<?>) getApplication()).generatedComponent();
  }
}
