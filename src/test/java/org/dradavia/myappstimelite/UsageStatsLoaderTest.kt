/*
 * Checks how UsageStatsLoader.queryStats turns usage data seeded through TestSupport into a list
 * of package and time pairs. The list starts with a null-package entry holding the total, followed
 * by apps from most to least time, with times in seconds. The first test places raw events and
 * recorded sessions around the start of yesterday's window. The second seeds yearly buckets that
 * span several years.
 */
package org.dradavia.myappstimelite

import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import app.stats.model.StatPeriod
import app.usage.UsageStatsLoader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsageStatsLoaderTest {

    /**
     * A getter, so each use builds a fresh UsageStatsLoader: getPeriodStart and queryStats below
     * run on separate instances.
     */
    private val loader get() = UsageStatsLoader(TestSupport.app)

    /**
     * Adds one raw event of the given type to Robolectric's shadow UsageStatsManager, for cases
     * that are not a plain start-and-end session.
     */
    private fun event(packageName: String, time: Long, type: Int) =
        shadowOf(TestSupport.app.getSystemService(UsageStatsManager::class.java)).addEvent(packageName, time, type)

    @Test
    fun pairsEventsInsideTheWindowAndDropsWhatIsUnderASecond() {
        val start = loader.getPeriodStart(StatPeriod.YESTERDAY)
        val min = 60_000L
        listOf("mail", "maps", "blip", "video").forEach { TestSupport.installApp("com.example.$it", it) }
        TestSupport.installApp("com.example.service", "service", launchable = false)
        // Mail was in front when the day began: the leading PAUSED counts from midnight (10 min).
        event("com.example.mail", start + 10 * min, Event.ACTIVITY_PAUSED)
        TestSupport.recordUsage("com.example.mail", start + 60 * min, start + 65 * min)
        // Still in front at the end: a RESUMED without a following PAUSED adds nothing.
        event("com.example.mail", start + 120 * min, Event.ACTIVITY_RESUMED)
        // The stretch before the window is left out.
        TestSupport.recordUsage("com.example.maps", start - 30 * min, start - 20 * min)
        TestSupport.recordUsage("com.example.maps", start + 100 * min, start + 102 * min)
        // A 900 ms session is under one second, so blip does not appear in the result.
        TestSupport.recordUsage("com.example.blip", start + 70 * min, start + 70 * min + 900)
        TestSupport.recordUsage("com.example.service", start + 80 * min, start + 90 * min)
        // Fifteen hours in one day stay fifteen hours.
        TestSupport.recordUsage("com.example.video", start + 180 * min, start + 1080 * min)

        val entries = loader.queryStats(StatPeriod.YESTERDAY, true)

        // Mail is 10 min from the window start to its PAUSED plus 5 min from 60 to 65, so 900 s.
        // Maps keeps only its 2 in-window minutes, 120 s. The total is 54000 + 900 + 120 = 55020.
        assertEquals(
            listOf(null to 55020L, "com.example.video" to 54000L, "com.example.mail" to 900L, "com.example.maps" to 120L),
            entries.map { it.packageName to it.time }
        )
    }

    @Test
    fun yearSumsBucketsAndScalesToOneYearOfData() {
        val now = System.currentTimeMillis()
        val year = 31_536_000_000L
        TestSupport.installApp("com.example.mail", "Mail")
        TestSupport.installApp("com.example.maps", "Maps")
        val yearly = StatPeriod.YEAR.intervalType
        TestSupport.addBucket(yearly, "com.example.mail", 3600, now - 3 * year, now - 2 * year)
        TestSupport.addBucket(yearly, "com.example.mail", 3601, now - 3 * year, now - year)
        // All three buckets start three years back, and the expected values are divided by three
        // wherever each bucket ends. Integer division gives 7201 / 3 = 2400 and 3001 / 3 = 1000.
        TestSupport.addBucket(yearly, "com.example.maps", 3001, now - 3 * year, now)

        val entries = loader.queryStats(StatPeriod.YEAR, true)

        // Three years of data: 7201 s, 3001 s and their 10202 s total are divided by 3.
        assertEquals(
            listOf(null to 3400L, "com.example.mail" to 2400L, "com.example.maps" to 1000L),
            entries.map { it.packageName to it.time }
        )
    }
}
