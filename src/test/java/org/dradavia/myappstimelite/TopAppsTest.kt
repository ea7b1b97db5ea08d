/*
 * Seeds three apps with daily usage of 3605, 600 and 300 seconds, starts MainActivity and opens
 * the top-apps screen through TestSupport. The test expects the largest app in the header, split
 * into hours, minutes and seconds. It expects the other two as the first list rows, followed by
 * two "Add app" placeholder rows. It then checks that only a real row opens a dialog, and that the
 * share menu item starts a PNG send intent.
 */
package org.dradavia.myappstimelite

import android.app.usage.UsageStatsManager
import android.content.Intent
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.dradavia.myappstimelite.features.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TopAppsTest {

    /** The top app in the header, the next two and two placeholders in the list. */
    @Test
    fun headerListChooserAndShare() {
        TestSupport.server()
        val now = System.currentTimeMillis()
        // Mail's 3605 seconds is the largest total, so Mail is expected in the header, with Maps
        // and then Music in the list.
        listOf(Triple("com.example.mail", "Mail", 3605L), Triple("com.example.maps", "Maps", 600L),
            Triple("com.example.music", "Music", 300L)).forEach { (pkg, label, seconds) ->
            TestSupport.installApp(pkg, label)
            // Each bucket's window runs from two hours to one hour before now.
            TestSupport.addBucket(UsageStatsManager.INTERVAL_DAILY, pkg, seconds, now - 7_200_000, now - 3_600_000)
        }
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            TestSupport.idle()
            val fragment = TestSupport.openTopApps(activity)

            assertEquals("Mail", fragment.nameView.text)
            // 3605 s is 1 h 0 min 5 s, and each part is expected padded to two digits.
            assertEquals(listOf("01", "00", "05"),
                listOf(fragment.hoursValue, fragment.minutesValue, fragment.secondsValue).map { it.text.toString() })
            val gray = ContextCompat.getColor(activity, R.color.anywhere_light_gray)
            // Only the zero part (minutes here) and its label are expected in light gray.
            assertEquals(gray, fragment.minutesValue.currentTextColor)
            assertEquals(gray, fragment.minutesLabel.currentTextColor)
            assertNotEquals(gray, fragment.hoursValue.currentTextColor)
            assertNotEquals(gray, fragment.secondsValue.currentTextColor)

            // The !! fails the test if any of the first four positions has no bound holder.
            val rows = (0 until 4).map { fragment.recyclerView.findViewHolderForAdapterPosition(it)!!.itemView }
            assertEquals(listOf("Maps", "Music", "Add app", "Add app"),
                rows.map { it.findViewById<TextView>(R.id.tv_name).text.toString() })
            assertEquals("10 min", rows[0].findViewById<TextView>(R.id.tv_time).text.toString())
            assertEquals(4, fragment.recyclerView.adapter!!.itemCount)

            // The placeholder at position 2 must open no dialog, while the real row at position 0
            // must.
            rows[2].performClick()
            TestSupport.idle()
            assertNull(ShadowDialog.getLatestDialog())
            rows[0].performClick()
            TestSupport.idle()
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            ShadowDialog.getLatestDialog().dismiss()

            shadowOf(activity).clickMenuItem(R.id.action_share)
            val share = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_SEND, share.action)
            assertEquals("image/png", share.type)
            assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM))
        }
    }
}
