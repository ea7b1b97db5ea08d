/*
 * Exercises AppChooserDialog, the three-item list offered for an app: open it, show its details,
 * or open its settings. The first test reaches the dialog by clicking a Top apps row. The second
 * shows the dialog directly for a package that has no launcher activity. Results are read from the
 * activity's shadow, where each nextStartedActivity call takes the next recorded intent. That is
 * why every choice is followed by exactly one read. Details are checked by starting
 * DetailsActivity with the recorded intent and reading its title and duration.
 */
package org.dradavia.myappstimelite

import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.stats.model.StatEntry
import app.stats.model.StatPeriod
import app.ui.AppChooserDialog
import org.dradavia.myappstimelite.features.DetailsActivity
import org.dradavia.myappstimelite.features.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ui.dialog.ChoiceDialogArgs

@RunWith(RobolectricTestRunner::class)
class AppChooserTest {

    /**
     * Clicks the item by position on the latest AlertDialog's list; no item view is needed for
     * that, so null is passed.
     */
    private fun choose(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, which.toLong())
        TestSupport.idle()
    }

    /**
     * Builds, shows and closes a DetailsActivity for the intent, returning its title and duration
     * texts.
     */
    private fun detailsText(intent: Intent): List<String> =
        Robolectric.buildActivity(DetailsActivity::class.java, intent).setup().use { details ->
            listOf(R.id.title, R.id.duration).map { details.get().findViewById<TextView>(it).text.toString() }
        }

    /** A row of the Top apps tab opens the chooser; each choice does its job. */
    @Test
    fun chooserActionsOnAnInstalledApp() {
        TestSupport.server()
        // The week period makes the daily buckets below count toward the Top apps list.
        TestSupport.app.preferences.statsPeriod = StatPeriod.WEEK.code
        val now = System.currentTimeMillis()
        // Mail gets 3605 seconds and maps 600; the assertions below expect maps in row 0, with 600
        // seconds shown as "10 min".
        for ((pkg, seconds) in listOf("com.example.mail" to 3605L, "com.example.maps" to 600L)) {
            TestSupport.installApp(pkg, pkg.substringAfterLast('.'))
            // Each bucket lies between two hours and one hour ago.
            TestSupport.addBucket(UsageStatsManager.INTERVAL_DAILY, pkg, seconds, now - 7_200_000, now - 3_600_000)
        }
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            TestSupport.idle()
            val fragment = TestSupport.openTopApps(activity)
            // The row at adapter position 0 is reused for every choice; each click opens a fresh
            // dialog.
            val row = fragment.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView
            val started = shadowOf(activity)

            row.performClick()
            TestSupport.idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(listOf("Open the app", "Show details", "App settings"),
                (0 until 3).map { dialog.listView.adapter.getItem(it).toString() })
            choose(0)
            // "Open the app" starts the launcher component that installApp registered for the
            // package.
            assertEquals(ComponentName("com.example.maps", "com.example.maps.Main"), started.nextStartedActivity.component)

            row.performClick()
            TestSupport.idle()
            choose(1)
            val details = started.nextStartedActivity
            assertEquals(DetailsActivity::class.java.name, details.component!!.className)
            // The details intent carries the package under the "package_name" extra.
            assertEquals("com.example.maps", details.getStringExtra("package_name"))
            // The title is the label that installApp derived from the last part of the package
            // name.
            assertEquals(listOf("maps", "10 min"), detailsText(details))

            row.performClick()
            TestSupport.idle()
            choose(2)
            val settings = started.nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
            // "App settings" opens the system details page, addressed by a "package:" URI.
            assertEquals(Uri.parse("package:com.example.maps"), settings.data)
        }
    }

    /** A package with no launcher: a toast, details without usage, settings falling back to the list. */
    @Test
    fun chooserActionsOnAPackageThatCannotBeLaunched() {
        TestSupport.server()
        // With launchable set to false, the package has no launcher activity, so getting a launch
        // intent for it fails.
        TestSupport.installApp("com.example.widget", "Widget", launchable = false)
        val list = ComponentName("com.android.settings", "com.android.settings.Apps")
        shadowOf(TestSupport.app.packageManager).apply {
            // A settings activity that answers MANAGE_APPLICATIONS_SETTINGS with the DEFAULT
            // category gives the fallback intent somewhere to resolve.
            addActivityIfNotPresent(list)
            addIntentFilterForActivity(list, IntentFilter(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        // With checkActivities on, starting an intent that no activity resolves throws; so the
        // app-details intent fails and the list intent is recorded instead.
        shadowOf(TestSupport.app).checkActivities(true)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            TestSupport.idle()
            val started = shadowOf(activity)
            // Shows the chooser for the widget package directly, with no list row behind it.
            fun open() {
                AppChooserDialog().apply {
                    arguments = ChoiceDialogArgs.createOptionsBundle(activity.resources, StatEntry("com.example.widget"))
                }.show(activity.supportFragmentManager, "chooserFragment")
                TestSupport.idle()
            }

            open()
            choose(0)
            // Opening a package with no launcher starts nothing and shows a toast instead.
            assertNull(started.nextStartedActivity)
            assertEquals("The app can't be started", ShadowToast.getTextOfLatestToast())

            open()
            choose(1)
            // With no usage recorded, the details screen shows the label and a duration of "0 s".
            assertEquals(listOf("Widget", "0 s"), detailsText(started.nextStartedActivity))

            open()
            choose(2)
            // Only the fallback list intent reaches the recorded starts.
            assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, started.nextStartedActivity.action)
        }
    }
}
