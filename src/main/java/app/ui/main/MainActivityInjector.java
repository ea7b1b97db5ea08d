/*
 * Hands a MainActivity its Yandex and Firebase trackers through two static setters that assign its
 * fields directly. Neither setter reads the other field, so they can run in either order, and a
 * repeated call replaces the earlier tracker.
 */
package app.ui.main;

import app.core.analytics.firebase.FirebaseTracker;
import app.core.analytics.yandex.YandexTracker;

import org.dradavia.myappstimelite.features.main.MainActivity;

public final class MainActivityInjector {

    public static void setEventLogger(MainActivity instance, YandexTracker yandexAnalyticsHelper) {
        instance.analyticsTracker = yandexAnalyticsHelper;
    }

    /**
     * The Firebase tracker goes into firebaseTracker.
     */
    public static void setFirebaseTracker(MainActivity instance, FirebaseTracker firebaseAnalyticsHelper) {
        instance.firebaseTracker = firebaseAnalyticsHelper;
    }
}
