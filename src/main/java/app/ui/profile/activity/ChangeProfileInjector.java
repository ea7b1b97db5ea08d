package app.ui.profile.activity;

import app.core.analytics.yandex.YandexTracker;

import org.dradavia.myappstimelite.features.profile.activity.ChangeProfileActivity;

public final class ChangeProfileInjector {

    /**
     * Writes the tracker into mYandexAnalyticsHelper, replacing any earlier one.
     */
    public static void setEventLogger(ChangeProfileActivity instance, YandexTracker yandexAnalyticsHelper) {
        instance.mYandexAnalyticsHelper = yandexAnalyticsHelper;
    }
}
