/*
 * Shared base for advert providers. It keeps the host activity for advert calls and writes event
 * names to the debug log under the given tag.
 */
package ads.providers

import android.util.Log
import app.core.analytics.AnalyticsTracker
import androidx.appcompat.app.AppCompatActivity

abstract class BaseAdProvider(
    private val activity: AppCompatActivity,
    private val analytics: AnalyticsTracker,
    private val logTag: String
) : AdProvider {
    val hostActivity: AppCompatActivity
        get() = activity

    protected fun logEvent(eventName: String) {
        Log.d(logTag, eventName)
    }

    abstract fun initialize()
}
