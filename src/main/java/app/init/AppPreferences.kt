/*
 * Exposes typed, persistent app settings stored in the default SharedPreferences. Each getter
 * reads one key and falls back to a fixed default when the key is absent. Each setter writes
 * through apply(), which updates the in-memory values at once and saves to disk in the background.
 * The token and fcmToken properties also keep an in-memory copy that is filled on the first
 * non-empty read and replaced on every write.
 */
package app.init

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.stats.model.StatPeriod
import org.dradavia.myappstimelite.app.MyAppsTimeApplication

class AppPreferences(app: MyAppsTimeApplication) {
    /**
     * One shared preferences file per application context, so all instances of this class read and
     * write the same keys.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app)

    var isFirstRun: Boolean
        get() = prefs.getBoolean("FIRST_RUN", true)
        set(isFirstRun) = prefs.edit().putBoolean("FIRST_RUN", isFirstRun).apply()

    var isNeedShowCustomAds: Boolean
        get() = prefs.getBoolean("IS_NEED_SHOW_CUSTOM_ADS", false)
        set(value) = prefs.edit().putBoolean("IS_NEED_SHOW_CUSTOM_ADS", value).apply()

    /**
     * Stores the raw period code, not the enum; an unset value reads as StatPeriod.DAY.code.
     */
    var statsPeriod: Int
        get() = prefs.getInt("stats period", StatPeriod.DAY.code)
        set(value) = prefs.edit().putInt("stats period", value).apply()

    var isWeekNotificationEnabled: Boolean
        get() = prefs.getBoolean("week_notification_pref", true)
        set(value) = prefs.edit().putBoolean("week_notification_pref", value)
                .apply()

    /**
     * Reads as 0 when the key has never been written.
     */
    var weekTime: Long
        get() = prefs.getLong("week_time_pref", 0)
        set(value) = prefs.edit().putLong("week_time_pref", value)
                .apply()


    /**
     * Id of the signed-in user; empty when nobody is signed in.
     */
    var userId: String
        get() = prefs.getString("user_id", "") ?: ""
        set(value) = prefs.edit().putString("user_id", value).apply()

    var howToStep: Int
        get() = prefs.getInt("HOW_TO_STEP", 0)
        set(value) = prefs.edit().putInt("HOW_TO_STEP", value).apply()

    // In-memory copy so the token is read from preferences only once
    var cachedToken: String = ""

    /**
     * An empty cache triggers a read, so while the stored token is empty every access goes back to
     * preferences. Assigning cachedToken directly changes what this returns without touching
     * storage.
     */
    var token: String
        get() {
            if (cachedToken.isEmpty()) {
                cachedToken = prefs.getString("token", "") ?: ""
            }
            return cachedToken
        }
        set(value) {
            cachedToken = value
            prefs.edit().putString("token", cachedToken).apply()
        }

    /**
     * Same lazy-cache rule as cachedToken, but for the fcm_token key.
     */
    var cachedFcmToken: String = ""

    var fcmToken: String
        get() {
            if (cachedFcmToken.isEmpty()) {
                cachedFcmToken = prefs.getString("fcm_token", "") ?: ""
            }
            return cachedFcmToken
        }
        set(value) {
            cachedFcmToken = value
            prefs.edit().putString("fcm_token", cachedFcmToken).apply()
        }


    /**
     * Kept as an opaque string; an absent or null value reads as "".
     */
    var customAdsDetails: String
        get() = prefs.getString("customAdsDetails", "") ?: ""
        set(value) {
            prefs.edit().putString("customAdsDetails", value).apply()
        }

}
