/*
 * Keeps the custom-ads switch and details, starting from values saved in preferences and later
 * replacing them with Remote Config values. The constructor reads the cached state synchronously
 * and then starts a fetch. The fetch's completion listener overwrites both fields and saves them,
 * so readers see the cached values until that callback runs.
 */
package app.core

import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import com.google.gson.Gson
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.model.CustomAdsDetailsItem

class CustomAdsManager {
    var adsEnabled: Boolean
    var adsDetails: CustomAdsDetailsItem
    val remoteConfig: FirebaseRemoteConfig

    init {
        adsEnabled = MyAppsTimeApplication.instance.preferences.isNeedShowCustomAds
        adsDetails = CustomAdsDetailsItem()
        remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // A fetch within an hour of the last one is served from the local cache.
            minimumFetchIntervalInSeconds = 3600
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        try {
            // If the stored JSON fails to parse, adsDetails stays the default
            // CustomAdsDetailsItem.
            adsDetails = Gson().fromJson(MyAppsTimeApplication.instance.preferences.customAdsDetails, CustomAdsDetailsItem::class.java)
        } catch (ignored: Exception) {}
        remoteConfig.fetchAndActivate().addOnCompleteListener(::onConfigFetched)
    }

    fun onConfigFetched(task: Task<*>) {
        // A failed fetch leaves both fields and the preferences untouched.
        if (task.isSuccessful) {
            adsEnabled = remoteConfig.getBoolean("is_need_show_custom_ads")

            MyAppsTimeApplication.instance.preferences.isNeedShowCustomAds = adsEnabled
            try {
                val jsonString = remoteConfig.getString("custom_ads_details")
                adsDetails = Gson().fromJson(jsonString, CustomAdsDetailsItem::class.java)
                // The string is saved only after it parses, so the cache holds only JSON that
                // produced a details object.
                MyAppsTimeApplication.instance.preferences.customAdsDetails = jsonString
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
