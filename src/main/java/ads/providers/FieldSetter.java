package ads.providers;

import app.core.analytics.firebase.FirebaseTracker;

public final class FieldSetter {
  /**
   * Writes the tracker into mFirebaseAnalyticsHelper; the component calls this while injecting activities.
   */
  public static void setPreferences(
      AdsActivity instance, FirebaseTracker preferences) {
    instance.mFirebaseAnalyticsHelper = preferences;
  }
}
