/*
 * Drives the main screen under Robolectric, with each test first starting the server from
 * TestSupport. It checks the usage-access request flow, the link between the bottom menu and the
 * pager, the notification extra that sets the stats period, the how-to hint steps and the
 * remembered tab. Activities are built with setup, which runs them through create, start and
 * resume, and pending main-looper work is drained with TestSupport.idle before asserting. Access
 * is switched with TestSupport.grantUsageAccess, and a pause followed by a resume makes the open
 * activity check access again. State the screen reads and writes lives in the preferences and
 * repositories held by TestSupport.app, so tests set or read it there.
 */
package org.dradavia.myappstimelite

import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import app.stats.model.StatPeriod
import app.ui.main.PagerTab
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import org.dradavia.myappstimelite.features.main.MainActivity
import org.dradavia.myappstimelite.features.main.MainFragmentRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * After setup, idling runs work the activity posted while starting, so views are settled
     * before the test reads them; callers wrap the controller in use so it is closed when the test
     * ends.
     */
    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { TestSupport.idle() }

    /**
     * These extension properties look the view up again on every access, so they always reflect
     * the activity's current layout.
     */
    private val MainActivity.pager get() = findViewById<ViewPager>(R.id.viewpager)
    private val MainActivity.nav get() = findViewById<BottomNavigationView>(R.id.bottom_nav)

    /** Request access, come back with it, switch tabs both ways, leave with back. */
    @Test
    fun permissionFlowTabsAndBack() {
        TestSupport.server()
        // With access denied before the start, the activity opens on the request screen, whose
        // instruction image the next assertion expects.
        TestSupport.grantUsageAccess(false)
        start().use { controller ->
            val activity = controller.get()
            assertNotNull(activity.findViewById<View>(R.id.instructionImageView))
            activity.findViewById<View>(R.id.resolution_enable).performClick()
            // Robolectric records the started intent instead of launching it, so the enable button
            // is checked by the action of the next started activity.
            assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

            TestSupport.grantUsageAccess()
            // Granting access and then pausing and resuming mimics the user coming back from
            // settings with access on, so the main content replaces the request screen.
            controller.pause().resume()
            TestSupport.idle()
            // Selecting the time item must move the pager to page 1, and setting page 0 must
            // select the top item, so the link is checked in both directions.
            activity.nav.selectedItemId = R.id.time_tab
            TestSupport.idle()
            assertEquals(1, activity.pager.currentItem)
            activity.pager.currentItem = 0
            TestSupport.idle()
            assertEquals(R.id.top_tab, activity.nav.selectedItemId)

            // Back on the main content ends the activity rather than returning to the request
            // screen.
            activity.onBackPressed()
            assertTrue(activity.isFinishing)
        }
    }

    /** The main screen checks access on every return and goes back to the request screen without it. */
    @Test
    fun losingAccessReturnsToTheRequestScreen() {
        TestSupport.server()
        start().use { controller ->
            TestSupport.grantUsageAccess(false)
            // Access is revoked after the main screen is already shown, so only the check on
            // resume can bring back the request screen's enable button.
            controller.pause().resume()
            TestSupport.idle()
            assertNotNull(controller.get().findViewById<View>(R.id.resolution_enable))
        }
    }

    /** Opened from the weekly notification, the stats period becomes the week. */
    @Test
    fun weeklyNotificationOpensStatsOnTheWeek() {
        TestSupport.server()
        // The intent carries the notification extra with the value 7, and after setup the stored
        // stats period must equal the week code.
        val intent = Intent(TestSupport.app, MainActivity::class.java).putExtra("appstime_notifications", 7)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().use {
            assertEquals(StatPeriod.WEEK.code, TestSupport.app.preferences.statsPeriod)
        }
    }

    /** The first hint records step 1; a signed-in user then gets the shift and the second hint. */
    @Test
    fun hintStepsShiftTheContentForASignedInUser() {
        val server = TestSupport.server()
        // Storing a token the server issued for a known user is what makes the screen treat the
        // user as signed in.
        TestSupport.app.preferences.token = server.tokenFor(server.addUser("a@example.com", "secret1", "Ann"))
        start().use { controller ->
            val activity = controller.get()
            activity.findViewById<View>(R.id.option_one_delete_icon).performClick()
            assertEquals(1, TestSupport.app.preferences.howToStep)
            assertEquals(View.GONE, activity.optionOneView.visibility)
            // The main looper is advanced 600 ms so that work delayed after the first click runs
            // before the margin and the second hint are checked.
            shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(600))
            val width = activity.findMainFragment().getTabWidth()
            assertTrue(width > 0)
            // The width must be positive so that this equality cannot pass with both values at 0;
            // the content is shifted left by exactly one tab width.
            assertEquals(width, (activity.contentView.layoutParams as ConstraintLayout.LayoutParams).leftMargin)
            assertEquals(View.VISIBLE, activity.optionTwoView.visibility)

            activity.findViewById<View>(R.id.option_two_delete_icon).performClick()
            assertEquals(2, TestSupport.app.preferences.howToStep)
            assertEquals(View.GONE, activity.optionTwoView.visibility)
        }
    }

    /** Without a token step 1 shifts nothing; at step 2 a return shows no hint again. */
    @Test
    fun hintStepsChangeNothingWithoutTokenOrAfterStepTwo() {
        TestSupport.server()
        start().use { controller ->
            val activity = controller.get()
            // This time the hint view itself is clicked rather than its delete icon, and it still
            // records step 1; without a token the margin stays 0 and the second hint stays hidden.
            activity.optionOneView.performClick()
            shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(600))
            assertEquals(1, TestSupport.app.preferences.howToStep)
            assertEquals(0, (activity.contentView.layoutParams as ConstraintLayout.LayoutParams).leftMargin)
            assertEquals(View.GONE, activity.optionTwoView.visibility)

            TestSupport.app.preferences.token = "t"
            // Setting a token and step 2 and then resuming shows that a return at step 2 does not
            // bring back the second hint.
            TestSupport.app.preferences.howToStep = 2
            controller.pause().resume()
            shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(600))
            assertEquals(View.GONE, activity.optionTwoView.visibility)
        }
    }

    /** The tab picked is remembered and a new main screen opens on it, menu and page alike. */
    @Test
    fun rememberedTabOpensWithTheMatchingMenuItem() {
        TestSupport.server()
        start().use { controller ->
            val activity = controller.get()
            // A fresh start opens on page 1 with the time item selected.
            assertEquals(1, activity.pager.currentItem)
            assertEquals(R.id.time_tab, activity.nav.selectedItemId)
            activity.nav.selectedItemId = R.id.top_tab
            TestSupport.idle()
        }
        // The first activity is closed by this point, and the repository kept by the app must hold
        // TOP_APPS. The second start then opens on page 0 with the top item, which shows the
        // choice is read back.
        assertEquals(PagerTab.TOP_APPS, TestSupport.app.repositories[MainFragmentRepository::class.java].selectedItem)
        start().use { controller ->
            assertEquals(0, controller.get().pager.currentItem)
            assertEquals(R.id.top_tab, controller.get().nav.selectedItemId)
        }
    }
}
