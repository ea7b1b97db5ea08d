/*
 * Checks when the user, app time and profile repositories fall back on an earlier result. The api
 * is a dynamic proxy over the real ApiService, and the answer field decides per call whether the
 * call goes through, fails with a Throwable, or returns a fixed value. Each test first signs Ann
 * in and saves the nick Postman for the mail app. It then switches answer between calls and awaits
 * each Observable until it ends.
 */
package org.dradavia.myappstimelite

import android.app.usage.UsageStatsManager
import app.core.SendStatScheduler
import app.core.api.ApiService
import app.core.api.UserRepository
import app.data.repository.AppTimeRepository
import app.data.repository.ProfileRepository
import app.injection.AppModule
import io.reactivex.Observable
import io.reactivex.observers.TestObserver
import java.io.IOException
import java.lang.reflect.Proxy
import org.dradavia.myappstimelite.model.ProfileItem
import org.dradavia.myappstimelite.model.ServerResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repositories against the server stand-in, with requests that can be made to fail or answer ERROR. */
@RunWith(RobolectricTestRunner::class)
class RepositoryCacheTest {

    private val server = TestSupport.server()
    private val app = TestSupport.app
    private val offline = IOException("offline")
    /**
     * Has an ERROR status, no data and the single message Server busy.
     */
    private val failed = ServerResponse<Any?>("ERROR", null, setOf("Server busy"))

    /** null: the server answers; a Throwable: the request fails; otherwise this response. */
    private var answer: Any? = null
    /**
     * The two non-null branches return an Observable whatever method is called, so they only fit
     * methods that return one.
     */
    private val api = AppModule().provideRestApi(app).let { real ->
        Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, method, args ->
            when (val a = answer) {
                // args is null for methods that take no parameters, hence orEmpty before
                // spreading.
                null -> method.invoke(real, *args.orEmpty())
                is Throwable -> Observable.error<Any>(a)
                else -> Observable.just(a)
            }
        } as ApiService
    }
    private val users = UserRepository(app, api, SendStatScheduler(app))

    /**
     * test() subscribes right away; waiting until it completes or errors makes its values and
     * errors final before they are read.
     */
    private fun <T> await(source: Observable<T>): TestObserver<T> =
        source.test().also { TestSupport.waitFor { it.isTerminated } }

    private fun signInWithNick(): String {
        val userId = server.addUser("ann@example.com", "secret", "Ann")
        app.preferences.token = server.tokenFor(userId)
        // The nick is saved as published, so later loads carry Postman with published set to true.
        await(users.changeNickData(true, "com.example.mail", "Postman")).assertComplete()
        return userId
    }

    @Test
    fun settingsFallBackToTheLastLoadOnlyWhenTheRequestFails() {
        signInWithNick()
        val repository = AppTimeRepository(users)

        // When nothing has loaded before, a failed request ends in an error with a fixed message
        // and the original exception as its cause.
        answer = offline
        val none = await(repository.loadUserSettings()).errors().single()
        assertEquals("Something went wrong", none.message)
        assertEquals(offline, none.cause)
        answer = null
        assertEquals("Postman", await(repository.loadUserSettings()).values().single()["com.example.mail"]!!.nickName)
        // After one good load, an offline request yields the last settings, but an ERROR response
        // surfaces the server's message instead.
        answer = offline
        assertEquals("Postman", await(repository.loadUserSettings()).values().single()["com.example.mail"]!!.nickName)
        answer = failed
        assertEquals("Server busy", await(repository.loadUserSettings()).errors().single().message)
    }

    @Test
    fun appTimesFallBackToTheSameUsersLastList() {
        val userId = signInWithNick()
        val now = System.currentTimeMillis()
        TestSupport.installApp("com.example.mail", "Mail")
        TestSupport.addBucket(UsageStatsManager.INTERVAL_DAILY, "com.example.mail", 3600, now - 7_200_000, now - 60_000)
        val repository = AppTimeRepository(users)

        answer = failed
        // An ERROR response before any good load gives no value, only an error.
        await(repository.getAppTimes(userId)).assertNoValues().assertError(Exception::class.java)
        answer = null
        val loaded = await(repository.getAppTimes(userId)).values().single().single()
        // The row joins the install label, the saved nick, the bucket time of 3600 and the
        // published flag.
        assertEquals(listOf("com.example.mail", "Mail", "Postman", 3600L, true),
            listOf(loaded.packageName, loaded.appName, loaded.nickName, loaded.time, loaded.published))
        answer = failed
        assertEquals(loaded, await(repository.getAppTimes(userId)).values().single().single())
        // The kept list belongs to one user id, so a different id gets no fallback.
        await(repository.getAppTimes("someone else")).assertNoValues().assertError(Exception::class.java)
    }

    @Test
    fun profileKeepsTheLastGoodOneOnAFailedStatusButNotOnARequestError() {
        signInWithNick()
        val repository = ProfileRepository(users)
        fun load(force: Boolean) = await(repository.getProfile(force))

        answer = failed
        // An ERROR response arrives as a value, not as an error.
        assertEquals(failed, load(false).values().single())
        answer = null // a cached failure is asked again
        val good = load(false).values().single()
        assertEquals("Ann", (good.data as ProfileItem).displayName)
        answer = failed
        // A forced load that gets ERROR returns the last good profile, and so does an unforced
        // load while offline.
        assertEquals(good, load(true).values().single())
        answer = offline
        assertEquals(good, load(false).values().single())
        // A forced load that fails as a request gets the very same exception instance, with no
        // fallback.
        assertTrue(load(true).errors().single() === offline)
    }
}
