/*
 * Supplies a SettingsActivity with its event tracker and its statistics-sending scheduler through
 * two static setters that write public fields directly. The two calls don't depend on each other,
 * and repeating either one replaces the earlier object.
 */
package app.share;

import app.core.SendStatScheduler;
import app.core.analytics.yandex.YandexTracker;

import org.dradavia.myappstimelite.features.settings.SettingsActivity;

/**
 * The tracker is stored as analyticsTracker and the SendStatScheduler as sendStatScheduler.
 */
public final class SettingsActivityInjector {

    public static void setEventLogger(SettingsActivity instance, YandexTracker analyticsTracker) {
        instance.analyticsTracker = analyticsTracker;
    }

    public static void setSendStatScheduler(SettingsActivity instance, SendStatScheduler sendStatScheduler) {
        instance.sendStatScheduler = sendStatScheduler;
    }
}
