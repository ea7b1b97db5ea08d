/*
 * AnalyticsEvent subtype that adds nothing and passes title and params straight to the base
 * constructor.
 */
package app.core.analytics.yandex

import app.core.analytics.AnalyticsEvent

class YandexEvent @JvmOverloads constructor(title: String, params: Map<String, Any>? = null)
    : AnalyticsEvent(title, params)
