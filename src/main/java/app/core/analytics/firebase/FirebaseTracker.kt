/*
 * Sends AnalyticsEvent titles and parameters to Firebase Analytics. The FirebaseAnalytics instance
 * is obtained once from the context when the tracker is built. track then turns the event's
 * parameter map into a Bundle through the toBundle extension and logs it under the event title.
 */
package app.core.analytics.firebase

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import app.core.analytics.AnalyticsEvent
import app.core.analytics.AnalyticsTracker
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.Serializable

class FirebaseTracker(val context: Context) : AnalyticsTracker {

    var analytics = FirebaseAnalytics.getInstance(context)

    fun track(event: AnalyticsEvent) {
        analytics.logEvent(event.title, event.params.toBundle())
    }

    /**
     * A null map gives an empty Bundle, and values matching none of the branches are dropped
     * without notice. Branch order matters: String and the boxed numbers are also Serializable, so
     * they must be matched before the Serializable branch.
     */
    fun Map<String, Any>?.toBundle(): Bundle {
        val bundle = Bundle()
        this?.forEach { (key, value) ->
            when (value) {
                is Byte -> bundle.putByte(key, value)
                is Short -> bundle.putShort(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Char -> bundle.putChar(key, value)
                is Float -> bundle.putFloat(key, value)
                is Double -> bundle.putDouble(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is String -> bundle.putString(key, value)
                is Serializable -> bundle.putSerializable(key, value)
                is Parcelable -> bundle.putParcelable(key, value)
            }
        }
        return bundle
    }

}
