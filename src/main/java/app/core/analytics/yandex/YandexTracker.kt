/*
 * Reports events to AppMetrica through YandexMetrica, passing the event title and the raw
 * parameter map without conversion.
 */
package app.core.analytics.yandex

import app.core.analytics.AnalyticsEvent
import app.core.analytics.AnalyticsTracker
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.R

class YandexTracker : AnalyticsTracker {

    /**
     * Building the tracker activates the library with the API key from string resources and turns
     * on activity auto-tracking, so MyAppsTimeApplication.instance must already be set.
     */
    init {
        val config = YandexMetricaConfig
                .newConfigBuilder(MyAppsTimeApplication.instance.getString(R.string.appmetrica_api_key))
                .build()

        YandexMetrica.activate(MyAppsTimeApplication.instance, config)
        YandexMetrica.enableActivityAutoTracking(MyAppsTimeApplication.instance)
    }

    fun track(event: AnalyticsEvent) {
        YandexMetrica.reportEvent(event.title, event.params)
    }

}
