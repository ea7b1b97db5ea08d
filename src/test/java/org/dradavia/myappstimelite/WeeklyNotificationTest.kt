/*
 * Tests the weekly screen-time notification. A boot broadcast and scheduleWeeklyNotification must
 * each leave exactly one alarm, set for the coming Sunday at 18:00 whichever weekday the locale
 * starts its week on. Firing that alarm stores the current week's total in preferences.weekTime.
 * It posts nothing when the stored value was 0; otherwise it posts a "less" or "more" text that
 * compares the two values. After each firing, the alarm must again point to next Sunday at 18:00.
 */
package org.dradavia.myappstimelite

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import app.stats.model.StatPeriod
import app.ui.notifications.NotificationFragment
import org.dradavia.myappstimelite.features.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WeeklyNotificationTest {

    private val app get() = TestSupport.app
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** The coming Sunday 18:00 (today's, when it is still ahead), found day by day. */
    private fun nextSunday18(): Long {
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, 18); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        // On a Sunday before 18:00 this returns today, and after 18:00 it returns the following
        // Sunday.
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY || c.timeInMillis < System.currentTimeMillis()) c.add(Calendar.DAY_OF_MONTH, 1)
        return c.timeInMillis
    }

    @Test
    fun bootAndSchedulingSetTheAlarmForNextSunday18WhateverTheFirstWeekday() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        TestSupport.idle()
        // single() also fails if more than one alarm is scheduled, so each scheduling must leave
        // exactly one.
        assertEquals(nextSunday18(), alarms.scheduledAlarms.single().triggerAtTime)
        // The default locale is saved and restored in finally, so the US and UK settings do not
        // leak into other tests.
        val locale = Locale.getDefault()
        try {
            // Weeks that start on Sunday and on Monday
            for (l in listOf(Locale.US, Locale.UK)) {
                Locale.setDefault(l)
                NotificationFragment.scheduleWeeklyNotification(app)
                assertEquals(nextSunday18(), alarms.scheduledAlarms.single().triggerAtTime)
            }
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun summarySaysLessOrMoreThanTheStoredWeekAndTheFirstRunOnlyStoresIt() {
        val now = System.currentTimeMillis()
        TestSupport.installApp("com.example.mail", "Mail")
        // One week bucket of 3600 s, ending 48 hours ago, makes the current week total 3600. This
        // is the value each firing is awaited to store.
        TestSupport.addBucket(StatPeriod.WEEK.intervalType, "com.example.mail", 3600, now - 50 * 3_600_000L, now - 48 * 3_600_000L)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Null while no notification is posted, or when there is more than one.
        fun text() = notifications.allNotifications.singleOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        // Seeds the stored previous week, schedules, and fires the only alarm. It then waits until
        // 3600 is stored and done holds, and checks that the alarm was set again.
        fun fire(previous: Long, done: () -> Boolean) {
            app.preferences.weekTime = previous
            NotificationFragment.scheduleWeeklyNotification(app)
            alarms.fireAlarm(alarms.scheduledAlarms.single())
            TestSupport.waitFor { app.preferences.weekTime == 3600L && done() }
            assertEquals(nextSunday18(), alarms.scheduledAlarms.single().triggerAtTime)
        }

        fire(0) { true }
        // The pause and idle give a late notification time to appear before asserting that the
        // first run posted none.
        Thread.sleep(300)
        TestSupport.idle()
        assertTrue(notifications.allNotifications.isEmpty())

        // 4200 − 3600 = 600 s, shown as 10 min saved.
        fire(4200) { text() != null }
        assertEquals("Less screen time than last week. You saved 10 min.", text())
        val open = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(7, open.getIntExtra("appstime_notifications", 0))

        // Waiting for "More" rather than any text keeps the earlier "Less" notification from
        // ending the wait. 3600 − 3000 = 600 s gives the extra 10 min.
        fire(3000) { text()?.startsWith("More") == true }
        assertEquals("More screen time than last week. That is an extra 10 min.", text())
    }
}
