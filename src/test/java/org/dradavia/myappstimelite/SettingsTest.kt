package org.dradavia.myappstimelite

import android.app.AlarmManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import com.google.android.material.switchmaterial.SwitchMaterial
import org.dradavia.myappstimelite.features.main.MainActivity
import org.dradavia.myappstimelite.features.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private fun SettingsActivity.click(id: Int): Intent? {
        findViewById<View>(id).performClick()
        TestSupport.idle()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun itemsStartTheirIntentsNotificationsSwitchAndLogout() {
        val server = TestSupport.server()
        val prefs = TestSupport.app.preferences
        prefs.token = server.tokenFor(server.addUser("ann@example.com", "Secret123", "Ann"))
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { controller ->
            var activity = controller.get()
            activity.click(R.id.share_item)!!.let {
                assertEquals(Intent.ACTION_SEND, it.action)
                assertEquals("text/plain", it.type)
                assertTrue(it.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("See how long you use your apps"))
            }
            assertEquals("market://details?id=org.dradavia.myappstimelite", activity.click(R.id.rate_item)!!.dataString)
            activity.click(R.id.write_item)!!.let {
                assertEquals(Intent.ACTION_CHOOSER, it.action)
                assertEquals("Send via email", it.getCharSequenceExtra(Intent.EXTRA_TITLE))
                @Suppress("DEPRECATION")
                val mail = it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
                assertEquals("message/rfc822", mail.type)
                assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT))
            }

            activity.click(R.id.notifications_item)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.settings_list_container).visibility)
            assertEquals("Notifications", activity.supportActionBar!!.title)
            val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
            val weekly = activity.findViewById<SwitchMaterial>(R.id.weeklySwitch)
            assertTrue(weekly.isChecked)
            assertEquals(1, alarms.scheduledAlarms.size)
            weekly.performClick()
            assertFalse(prefs.isWeekNotificationEnabled)
            assertTrue(alarms.scheduledAlarms.isEmpty())
            weekly.performClick()
            assertEquals(1, alarms.scheduledAlarms.size)
            // A turned screen still shows the notifications page, not the list.
            activity = controller.recreate().get()
            assertEquals(View.GONE, activity.findViewById<View>(R.id.settings_list_container).visibility)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fragment_container).visibility)
            shadowOf(activity).clickMenuItem(android.R.id.home)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.settings_list_container).visibility)
            assertEquals("Settings", activity.supportActionBar!!.title)
            assertFalse(activity.isFinishing)

            val restart = activity.click(R.id.logout_item)!!
            assertEquals(MainActivity::class.java.name, restart.component!!.className)
            assertTrue(restart.getBooleanExtra("extra_is_logout", false))
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
            assertEquals("", prefs.token)
            assertTrue(activity.isFinishing)
            assertEquals("You have logged out", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun signedOutHidesLogoutAndRateFallsBackToTheWebPage() {
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.dradavia.myappstimelite"))
        shadowOf(TestSupport.app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.browser"; name = "Browser" }
        })
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            assertEquals(View.GONE, activity.findViewById<View>(R.id.logout_item).visibility)
            shadowOf(TestSupport.app).checkActivities(true)
            assertEquals(web.dataString, activity.click(R.id.rate_item)!!.dataString)
        }
    }
}
