package org.dradavia.myappstimelite

import android.app.usage.UsageStatsManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.core.SendStatScheduler
import app.ui.profile.binding.ProfileViewModel
import org.dradavia.myappstimelite.features.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatsUploadTest {

    private val server = TestSupport.server()
    private val app = TestSupport.app

    /** WorkManager keeps its instance in statics; start each test with one bound to this test's application. */
    @Before
    fun freshWorkManager() {
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    }

    private fun signIn(): String {
        val userId = server.addUser("ann@example.com", "secret", "Ann")
        app.preferences.token = server.tokenFor(userId)
        app.preferences.userId = userId
        return userId
    }

    private fun uploadWork(): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("TAG_SEND_STAT_ONE_TIME").get()

    private fun runUpload() {
        SendStatScheduler(app).schedule(true)
        TestSupport.waitFor { uploadWork().single().state == WorkInfo.State.SUCCEEDED }
    }

    @Test
    fun workerStoresWeekTimesAndUploadsOnlyTheMissingAppsOnce() {
        val userId = signIn()
        server.addAppInfo("com.example.mail", "Mail", server.baseUrl() + "images/mail.png")
        val now = System.currentTimeMillis()
        listOf("com.example.mail" to "Mail", "com.example.maps" to "Maps").forEachIndexed { i, (pkg, label) ->
            TestSupport.installApp(pkg, label)
            TestSupport.addBucket(UsageStatsManager.INTERVAL_DAILY, pkg, 3600L / (i + 1), now - 7_200_000, now - 60_000)
        }

        runUpload()
        assertEquals(mapOf("com.example.mail" to 3600L, "com.example.maps" to 1800L), server.weekTimes(userId))
        val maps = server.appInfo("com.example.maps")!!
        assertEquals("Maps", maps["name"])
        assertTrue(maps["avatar"]!!.startsWith(server.baseUrl() + "images/"))
        assertEquals(1, server.uploads("apps/avatar/upload"))

        runUpload()
        assertEquals(1, server.uploads("apps/avatar/upload"))
    }

    @Test
    fun nothingIsScheduledWithoutAStoredUserId() {
        app.preferences.token = server.tokenFor(server.addUser("bob@example.com", "secret", "Bob"))
        SendStatScheduler(app).scheduleIfNeeded()
        assertTrue(uploadWork().isEmpty())
    }

    @Test
    fun tokenErrorClearsTheTokenCancelsTheUploadAndRestartsMain() {
        signIn()
        app.preferences.token = "stale"
        ProfileViewModel(app).loadProfile()
        // the logout runs on the io thread and starts MainActivity last
        TestSupport.waitFor { shadowOf(app).peekNextStartedActivity() != null }

        assertEquals("", app.preferences.token)
        assertTrue(uploadWork().isNotEmpty())
        assertTrue(uploadWork().all { it.state == WorkInfo.State.CANCELLED })
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.getBooleanExtra("extra_is_logout", false))
    }
}
