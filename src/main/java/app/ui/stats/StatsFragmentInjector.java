/*
 * Static setters that place the Firebase and Yandex trackers into a StatsFragment's fields. The
 * two are independent, and each call replaces the earlier tracker.
 */
package app.ui.stats;

import app.core.analytics.firebase.FirebaseTracker;
import app.core.analytics.yandex.YandexTracker;

public final class StatsFragmentInjector {
    public static void setFirebaseTracker(StatsFragment instance, FirebaseTracker firebaseTracker) {
        instance.firebaseTracker = firebaseTracker;
    }

    public static void setAnalytics(StatsFragment instance, YandexTracker analytics) {
        instance.analytics = analytics;
    }
}
