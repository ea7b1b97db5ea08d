package org.dradavia.myappstimelite

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import app.injection.DaggerAppComponent
import com.google.firebase.messaging.RemoteMessage
import org.dradavia.myappstimelite.app.AppMessagingService
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.features.main.MainActivity
import org.dradavia.myappstimelite.features.profile.activity.AuthActivity
import org.dradavia.myappstimelite.features.profile.activity.DeepLinkActivity
import org.dradavia.myappstimelite.features.profile.fragment.SubscriptionsFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {

    private val server = TestSupport.server()
    private val app = TestSupport.app
    private val storedName get() = (MyAppsTimeApplication.component as DaggerAppComponent).displayNameHolderProvider.get().displayName

    private fun signIn(): String {
        val userId = server.addUser("ann@example.com", "secret", "Ann")
        app.preferences.token = server.tokenFor(userId)
        return userId
    }

    private fun users(count: Int) = (1..count).map { server.addUser("u$it@example.com", "secret", "User $it") }

    private fun openLink(intent: Intent) {
        Robolectric.buildActivity(DeepLinkActivity::class.java, intent).setup()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    private fun RecyclerView.shows(count: Int) = TestSupport.waitFor { adapter?.itemCount == count && !isLayoutRequested }

    private fun RecyclerView.scrollToEnd() {
        scrollBy(0, 100_000)
        TestSupport.idle()
    }

    @Test
    fun aProfileLinkOpensThatUsersFollowersPageByPageEvenSignedOut() {
        val star = server.addUser("star@example.com", "secret", "Star")
        users(45).forEach { server.follow(it, star) }

        openLink(Intent(Intent.ACTION_VIEW, Uri.parse("https://deeplink.example/profile/Star")))
        assertEquals("Star", storedName)

        val activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        val list = { activity.findViewById<RecyclerView>(R.id.recyclerView) }
        TestSupport.waitFor { list() != null }
        list().shows(20)
        list().scrollToEnd()
        list().shows(40)
        list().scrollToEnd()
        list().shows(45)
        list().scrollToEnd()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyTextView).visibility)
        // Loading more after the short last page adds only the newcomer, no row twice.
        server.follow(server.addUser("new@example.com", "secret", "New"), star)
        (activity.supportFragmentManager.findFragmentById(android.R.id.content) as SubscriptionsFragment)
            .subscriptionsViewModel!!.loadMoreFollowers(star)
        list().shows(46)

        // a tap opens that follower's page, who has no followers
        val last = list().findViewHolderForAdapterPosition(44)!!.itemView
        assertEquals("User 45", last.findViewById<TextView>(R.id.nickTextView).text.toString())
        last.performClick()
        TestSupport.waitFor { activity.findViewById<View>(R.id.emptyTextView).visibility == View.VISIBLE }
        assertEquals(0, list().adapter!!.itemCount)
        assertEquals("", storedName)
    }

    @Test
    fun scrollingWhileAPageLoadsOrAtTheEndAsksForNothingMore() {
        val me = signIn()
        users(25).forEach { server.follow(me, it) }
        val subscriptions = SubscriptionsFragment().apply {
            arguments = bundleOf("ARGS_USER_ID" to me, "ARGS_TYPE" to 0, "ARGS_CONTAINER_TYPE" to 1)
        }
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, subscriptions).commitNow()
        val list = host.findViewById<RecyclerView>(R.id.recyclerView)
        val requests = subscriptions.subscriptionsViewModel!!.disposables
        list.shows(20)

        list.scrollToEnd()
        list.scrollToEnd()
        assertEquals(2, requests.size())
        list.shows(25)
        list.scrollToEnd()
        assertEquals(2, requests.size())
    }

    /** Delivers a data message as Firebase Cloud Messaging does: a broadcast, then the messaging service it starts. */
    private fun push(type: String) {
        app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("type", type).putExtra("displayName", "Bob"))
        var event: Intent? = null // the app also starts other services (analytics)
        TestSupport.waitFor {
            event = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == "com.google.firebase.MESSAGING_EVENT" }
            event != null
        }
        assertEquals(AppMessagingService::class.java.name, event!!.component!!.className)
        val service = Robolectric.buildService(AppMessagingService::class.java, event).create().startCommand(0, 1).get()
        TestSupport.waitFor { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun aSubscribePushPostsANotificationWhoseTapStoresTheName() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        push("LIKE")
        assertEquals(0, notifications.allNotifications.size)
        push("SUBSCRIBE")
        val posted = notifications.allNotifications.single()
        assertEquals("Bob follows you now", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        openLink(shadowOf(posted.contentIntent).savedIntent)
        assertEquals("Bob", storedName)
    }
}
