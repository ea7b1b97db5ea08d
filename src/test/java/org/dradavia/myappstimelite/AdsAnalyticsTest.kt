/*
 * Checks the ad and analytics paths end to end under Robolectric, with SdkShadows replacing
 * Firebase Analytics and Messaging. The shadows record logged events and their parameter bundles
 * in parallel lists and count push-token requests, and all of these are reset before each test.
 * One test drives MainActivity's tabs and the Statistics period popup, reading the interstitial's
 * callbacks from the "GoogleAds" log. The others drive ProfileViewModel and CustomAdsManager
 * directly through the shared preferences and Remote Config. Together they cover when the promoted
 * app is appended, when the push token is requested, and when cached ad settings are replaced.
 */
package org.dradavia.myappstimelite

import android.app.usage.UsageStatsManager
import android.content.Context
import android.view.View
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import app.core.CustomAdsManager
import app.core.LoadState
import app.ui.profile.binding.ProfileViewModel
import app.ui.stats.StatsFragment
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import org.dradavia.myappstimelite.features.main.MainActivity
import org.dradavia.myappstimelite.model.AppTimeItem
import org.dradavia.myappstimelite.model.CustomAdsDetailsItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * Listing the Firebase classes under instrumentedPackages lets the two shadows take over their
 * methods.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [SdkShadows.Analytics::class, SdkShadows.Messaging::class],
    instrumentedPackages = ["com.google.firebase.analytics.FirebaseAnalytics", "com.google.firebase.messaging.FirebaseMessaging"]
)
class AdsAnalyticsTest {
    /**
     * Read through a getter, so each use sees the preferences of whatever TestSupport.app is at
     * that moment.
     */
    private val prefs get() = TestSupport.app.preferences
    /**
     * Every field is filled in; the tests below null one field at a time to show that incomplete
     * details are never promoted.
     */
    private val details = CustomAdsDetailsItem(
        "com.example.promoted", "https://img.example/p.png", "https://store.example/p",
        "Промо", "Promo", "Попробуйте", "Try it"
    )

    /**
     * The recorded events and the token counter live in SdkShadows rather than in the test
     * instance, so they are reset here before every test.
     */
    @Before
    fun clear() {
        SdkShadows.firebaseEvents.clear()
        SdkShadows.firebaseParams.clear()
        SdkShadows.tokenRequests = 0
    }

    /**
     * Returns only the messages, in logging order, so they can be compared as a list of callback
     * names.
     */
    private fun adLog() = ShadowLog.getLogsForTag("GoogleAds").map { it.msg }

    @Test
    fun screenEventsReachFirebaseAndTheMonthFilterShowsAnInterstitial() {
        TestSupport.grantUsageAccess()
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            TestSupport.idle()
            val activity = controller.get()
            // Firebase keeps its app, and the context of the first test's application, across tests
            val firebaseContext = FirebaseApp.getInstance().applicationContext
            val crashlytics = firebaseContext.getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE)
            // The Crashlytics collection flag must already be on once startup has finished.
            assertTrue(crashlytics.getBoolean("firebase_crashlytics_collection_enabled", false))

            activity.findViewById<View>(R.id.top_tab).performClick()
            TestSupport.idle()
            // Events and parameter bundles are parallel lists, so the index of the last
            // "screen_view" also selects its bundle.
            val view = SdkShadows.firebaseEvents.lastIndexOf("screen_view")
            assertEquals("Top apps", SdkShadows.firebaseParams[view].getString("screen_name"))

            activity.findViewById<View>(R.id.time_tab).performClick()
            TestSupport.idle()
            // instantiateItem for position 1 returns the Statistics fragment that the pager
            // already holds, not a new one.
            val stats = activity.findViewById<ViewPager>(R.id.viewpager).adapter!!.instantiateItem(
                activity.findViewById(R.id.viewpager), 1
            ) as StatsFragment
            // Opens the period popup from its label and clicks the row at the given position, just
            // as a tap would.
            fun pick(position: Int) {
                stats.periodLabel.performClick()
                TestSupport.idle()
                val list = stats.filterPopup.contentView as ListView
                list.performItemClick(list.getChildAt(position), position, position.toLong())
            }
            pick(3)
            TestSupport.idle()
            // dropWhile discards any log lines before the load, so exactly load, show and dismiss
            // must follow in that order.
            assertEquals(
                listOf("onAdLoaded", "onAdShowedFullScreenContent", "onAdDismissedFullScreenContent"),
                adLog().dropWhile { it != "onAdLoaded" }
            )

            // The log is cleared so the next assertions see only the second round's lines.
            ShadowLog.clear()
            pick(3)
            // Picking the month again and then switching to period 0 loads another ad, but the
            // assertions below require that none is shown.
            stats.selectPeriod(0)
            TestSupport.idle()
            assertTrue("onAdLoaded" in adLog())
            assertFalse("onAdShowedFullScreenContent" in adLog())
        }
    }

    @Test
    fun theProfileAppListEndsWithThePromotedAppAndThePushTokenIsSavedOnce() {
        val server = TestSupport.server()
        val userId = server.addUser("ann@example.com", "Secret123", "ann")
        // A valid server token makes loadProfile run as a signed-in user.
        prefs.token = server.tokenFor(userId)
        prefs.isNeedShowCustomAds = true
        // The cached ad settings are what the view model reads to build the promoted row.
        prefs.customAdsDetails = Gson().toJson(details)
        val now = System.currentTimeMillis()
        TestSupport.installApp("com.example.mail", "Mail")
        // The 600 seconds fall between two hours and one minute ago, so Mail has usage in the
        // profile list.
        TestSupport.addBucket(UsageStatsManager.INTERVAL_DAILY, "com.example.mail", 600, now - 7_200_000, now - 60_000)

        val model = ProfileViewModel(TestSupport.app)
        model.loadProfile()
        TestSupport.waitFor { model.appTimesLiveData.value?.status == LoadState.SUCCESS }
        val apps = model.appTimesLiveData.value!!.data!!
        // The promoted package is appended after the apps with usage, as the last item.
        assertEquals(listOf("com.example.mail", "com.example.promoted"), apps.map { it.packageName })
        assertTrue(apps.last().isCustomAdsItem)
        // The default English locale picks the English title.
        assertEquals("Promo", apps.last().appName)

        // The token is first saved locally and then sent, so the server must hold the same value.
        TestSupport.waitFor { prefs.fcmToken == "push-token-1" }
        assertEquals("push-token-1", server.deviceToken(userId))
        ProfileViewModel(TestSupport.app).loadProfile()
        // A second profile load finds the saved token, so no further token request is made and the
        // count stays at 1.
        assertEquals(1, SdkShadows.tokenRequests)
    }

    @Test
    fun promotesOnlyAnUninstalledAppWithCompleteDetailsInTheAppLocale() {
        val model = ProfileViewModel(TestSupport.app)
        val ads = model.mRemoteConfigHelper
        val apps = listOf(AppTimeItem("com.example.mail", "Mail", null, null, 60, true, null))
        ads.adsEnabled = true
        ads.adsDetails = details
        // Index 1 is the appended promoted item, right after the single app in the list.
        assertEquals("Promo", model.addPromotedApp(apps)[1].appName)
        RuntimeEnvironment.setQualifiers("ru")
        // Switching to the "ru" qualifier picks the Russian title.
        assertEquals("Промо", model.addPromotedApp(apps)[1].appName)
        ads.adsDetails = details.copy(subTitleRu = null)
        // In the Russian locale, a missing Russian subtitle means nothing is appended.
        assertEquals(apps, model.addPromotedApp(apps))
        RuntimeEnvironment.setQualifiers("en")
        ads.adsDetails = details.copy(appUrl = null)
        // A missing store URL suppresses the item in English too.
        assertEquals(apps, model.addPromotedApp(apps))
        ads.adsDetails = details
        ads.adsEnabled = false
        // With ads turned off, the list is returned equal to the input.
        assertEquals(apps, model.addPromotedApp(apps))
        ads.adsEnabled = true
        TestSupport.installApp("com.example.promoted", "Promoted")
        // Once the promoted package is installed, it is no longer offered.
        assertEquals(apps, model.addPromotedApp(apps))
    }

    @Test
    fun remoteConfigReplacesTheCachedValuesOnlyAfterASuccessfulFetch() {
        val cached = Gson().toJson(details)
        prefs.isNeedShowCustomAds = true
        prefs.customAdsDetails = cached
        val manager = CustomAdsManager()
        // The constructor loads the flag and details from the cached preferences before any fetch.
        assertTrue(manager.adsEnabled)
        assertEquals(details, manager.adsDetails)

        // A failed fetch must leave both cached preferences untouched.
        manager.onConfigFetched(Tasks.forException<Boolean>(Exception("offline")))
        assertTrue(prefs.isNeedShowCustomAds)
        assertEquals(cached, prefs.customAdsDetails)

        val fetched = Gson().toJson(details.copy(packageName = "com.example.other"))
        // With nothing fetched, Remote Config returns its defaults, so these are the values
        // onConfigFetched reads after a successful task.
        val defaults = manager.remoteConfig.setDefaultsAsync(
            mapOf("is_need_show_custom_ads" to false, "custom_ads_details" to fetched)
        )
        // setDefaultsAsync completes asynchronously; the values must be in place before the fetch
        // result is handled.
        TestSupport.waitFor { defaults.isComplete }
        manager.onConfigFetched(Tasks.forResult(true))
        assertFalse(prefs.isNeedShowCustomAds)
        assertEquals(fetched, prefs.customAdsDetails)
        // A successful fetch rewrites both preferences and the manager's own parsed details.
        assertEquals("com.example.other", manager.adsDetails.packageName)
    }
}
