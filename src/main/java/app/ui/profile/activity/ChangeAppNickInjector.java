package app.ui.profile.activity;

import app.core.analytics.yandex.YandexTracker;

import org.dradavia.myappstimelite.features.profile.activity.ChangeAppNickActivity;

public final class ChangeAppNickInjector {

    /**
     * Overwrites mYandexAnalyticsHelper on each call, with no null check.
     */
    public static void setEventLogger(ChangeAppNickActivity instance, YandexTracker yandexAnalyticsHelper) {
        instance.mYandexAnalyticsHelper = yandexAnalyticsHelper;
    }
}
