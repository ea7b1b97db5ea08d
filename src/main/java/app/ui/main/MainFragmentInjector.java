/*
 * Fills three MainFragment dependencies, a Firebase tracker, a Yandex tracker and a
 * DisplayNameHolder, through static setters that each assign one field directly. None of them
 * reads another field, so they can run in any order. A later call replaces the earlier value, and
 * no argument is checked for null.
 */
package app.ui.main;

import app.core.DisplayNameHolder;
import app.core.analytics.firebase.FirebaseTracker;
import app.core.analytics.yandex.YandexTracker;

import org.dradavia.myappstimelite.features.main.MainFragment;

public final class MainFragmentInjector {

    public static void setTracker(MainFragment instance, FirebaseTracker firebaseAnalyticsHelper) {
        instance.mFirebaseAnalyticsHelper = firebaseAnalyticsHelper;
    }

    /**
     * The DisplayNameHolder is stored in mDeepLinkHelper.
     */
    public static void setDeepLinkHelper(MainFragment instance, DisplayNameHolder deepLinkHelper) {
        instance.mDeepLinkHelper = deepLinkHelper;
    }

    public static void setEventLogger(MainFragment instance, YandexTracker yandexAnalyticsHelper) {
        instance.mYandexAnalyticsHelper = yandexAnalyticsHelper;
    }
}
