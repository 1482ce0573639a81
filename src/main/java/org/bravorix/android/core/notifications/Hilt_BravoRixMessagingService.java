package org.bravorix.android.core.notifications;

import com.google.firebase.messaging.FirebaseMessagingService;

import dagger.hilt.internal.GeneratedComponentManager;

/**
 * Superclass of BravoRixMessagingService that fills its @Inject fields in onCreate, before the
 * subclass's own onCreate body runs. The fields come from the application's component, which
 * implements BravoRixMessagingService_GeneratedInjector through
 * BravoRixMessagingService_MembersInjector.
 */
public abstract class Hilt_BravoRixMessagingService extends FirebaseMessagingService {
  private boolean injected = false;

  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((BravoRixMessagingService_GeneratedInjector)
              ((GeneratedComponentManager<?>) getApplication()).generatedComponent())
          .injectBravoRixMessagingService((BravoRixMessagingService) this);
    }
  }
}
