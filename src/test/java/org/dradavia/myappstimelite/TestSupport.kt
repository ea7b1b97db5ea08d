package org.dradavia.myappstimelite

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager
import stubserver.StubServer
import android.view.View
import app.ui.stats2.AppUsageFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.dradavia.myappstimelite.features.main.MainActivity

/**
 * Sets up what the app reads from the device and its server, as a user's phone would have it.
 */
object TestSupport {
    const val PORT = 18089

    val app: MyAppsTimeApplication get() = ApplicationProvider.getApplicationContext()

    /** The server stand-in on the address the app's api_url names, emptied for each test. */
    fun server(): StubServer = StubServer.start(PORT).also { it.reset() }

    fun grantUsageAccess(granted: Boolean = true) {
        val appOps = app.getSystemService(AppOpsManager::class.java)
        appOps.setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName,
            if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
        )
    }

    /** Installs an app with a launcher activity, so it counts as launchable. */
    fun installApp(packageName: String, label: String, launchable: Boolean = true) {
        val info = PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        }
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(info)
        if (launchable) {
            val activity = ComponentName(packageName, "$packageName.Main")
            packageManager.addActivityIfNotPresent(activity)
            packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            })
        }
    }

    /** Records one foreground stretch of an app, as RESUMED and PAUSED events. */
    fun recordUsage(packageName: String, resumedAt: Long, pausedAt: Long) {
        val stats = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        stats.addEvent(packageName, resumedAt, UsageEvents.Event.ACTIVITY_RESUMED)
        stats.addEvent(packageName, pausedAt, UsageEvents.Event.ACTIVITY_PAUSED)
    }

    /** Adds an aggregated bucket of foreground time for an app. */
    fun addBucket(interval: Int, packageName: String, seconds: Long, first: Long, last: Long) {
        val stats = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        stats.addUsageStats(
            interval,
            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName)
                .setTotalTimeInForeground(seconds * 1000)
                .setFirstTimeStamp(first)
                .setLastTimeStamp(last)
                .build()
        )
    }

    /** AndroidViewModelFactory keeps the first test's Application; forget it so view models get this test's. */
    fun resetViewModelFactory() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .run { isAccessible = true; set(null, null) }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps the Top apps tab and waits until its week has loaded. */
    fun openTopApps(activity: MainActivity): AppUsageFragment {
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.top_tab
        val fragment = activity.findMainFragment().childFragmentManager.fragments
            .filterIsInstance<AppUsageFragment>().single()
        waitFor { fragment.progressBar.visibility == View.GONE }
        idle()
        return fragment
    }

    /** Idles the main looper until the condition holds, for work done on background threads. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(20)
        }
    }
}
