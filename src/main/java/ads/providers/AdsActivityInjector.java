package ads.providers;

import app.core.analytics.firebase.FirebaseTracker;

public final class AdsActivityInjector {
  /**
   * Writes the tracker into mFirebaseAnalyticsHelper; the component calls this while injecting activities.
   */
  public static void setFirebaseAnalyticsHelper(
      AdsActivity instance, FirebaseTracker firebaseAnalyticsHelper) {
    instance.mFirebaseAnalyticsHelper = firebaseAnalyticsHelper;
  }
}
