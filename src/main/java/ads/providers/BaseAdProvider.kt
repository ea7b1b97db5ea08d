package ads.providers

import android.util.Log
import app.core.analytics.AnalyticsTracker
import e.b.a.c

abstract class BaseAdProvider(
    private val activity: c,
    private val analytics: AnalyticsTracker,
    private val logTag: String
) : AdProvider {
    /**
     * Exposes the activity so subclasses can load and present adverts.
     */
    val hostActivity: c
        get() = activity

    /**
     * Writes only to logcat under logTag.
     */
    protected fun logEvent(eventName: String) {
        Log.d(logTag, eventName)
    }

    abstract fun initialize()
}
