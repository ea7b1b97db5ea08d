/*
 * Assigns a YandexTracker to a LoginFragment's analyticsHelper field through a single static
 * setter.
 */
package app.login.ui;

import app.core.analytics.yandex.YandexTracker;

public final class LoginFragmentInjector {
    public static void setEventLogger(LoginFragment instance, YandexTracker analyticsHelper) {
        instance.analyticsHelper = analyticsHelper;
    }
}
