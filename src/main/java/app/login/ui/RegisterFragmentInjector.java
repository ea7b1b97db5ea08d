/*
 * Provides one static setter that writes a YandexTracker straight into a RegisterFragment, so the
 * fragment's event logger is supplied from outside instead of being built by the fragment.
 */
package app.login.ui;

import app.core.analytics.yandex.YandexTracker;

import org.dradavia.myappstimelite.features.profile.fragment.RegisterFragment;

public final class RegisterFragmentInjector {

    /**
     * Sets RegisterFragment.mYandexAnalyticsHelper directly, replacing any previous tracker.
     */
    public static void setEventLogger(RegisterFragment instance, YandexTracker analyticsHelper) {
        instance.mYandexAnalyticsHelper = analyticsHelper;
    }
}
