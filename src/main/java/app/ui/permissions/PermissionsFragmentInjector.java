/*
 * Gives a RequestPermissionsFragment its Firebase and Yandex trackers through two static setters,
 * each assigning one field directly. The setters are independent, and calling one again overwrites
 * the earlier tracker.
 */
package app.ui.permissions;

import app.core.analytics.firebase.FirebaseTracker;
import app.core.analytics.yandex.YandexTracker;

import org.dradavia.myappstimelite.features.permissions.RequestPermissionsFragment;

public final class PermissionsFragmentInjector {
    public static void setTracker(RequestPermissionsFragment instance, FirebaseTracker firebaseAnalyticsHelper) {
        instance.mFirebaseAnalyticsHelper = firebaseAnalyticsHelper;
    }

    public static void setEventLogger(RequestPermissionsFragment instance, YandexTracker yandexAnalyticsHelper) {
        instance.mYandexAnalyticsHelper = yandexAnalyticsHelper;
    }
}
