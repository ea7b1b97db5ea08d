package org.dradavia.myappstimelite

import app.core.SendStatScheduler
import app.core.session.ResponseSingle
import io.reactivex.Observable
import java.io.IOException
import org.dradavia.myappstimelite.features.main.MainActivity
import org.dradavia.myappstimelite.model.ServerResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {

    private val app = TestSupport.app

    private fun <T> through(upstream: Observable<ServerResponse<T>>) =
        Observable.create(ResponseSingle(upstream, SendStatScheduler(app))).test()

    @Test
    fun aFirstErrorStartingWithTokenErrorInAnyCaseLogsOutAndSendsNothingOn() {
        app.preferences.token = "t1"
        val observer = through(Observable.just(ServerResponse<Any?>("ERROR", null, setOf("TOKEN.ERROR: expired", "other"))))

        observer.assertNoValues().assertNotComplete().assertNoErrors()
        assertEquals("", app.preferences.token)
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.getBooleanExtra("extra_is_logout", false))
    }

    @Test
    fun otherErrorsAndFailedRequestsPassThroughWithoutLogout() {
        app.preferences.token = "t1"
        val later = ServerResponse<Any?>("ERROR", null, setOf("Nickname must not be empty", "token.error: second"))
        through(Observable.just(later)).assertValue(later).assertComplete()
        val failure = IOException("offline")
        through(Observable.error<ServerResponse<Any?>>(failure)).assertError(failure)

        assertEquals("t1", app.preferences.token)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
