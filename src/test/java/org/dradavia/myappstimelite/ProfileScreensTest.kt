/*
 * Runs the profile screens against the server from TestSupport. It covers editing the profile and
 * avatar, changing the nick, naming an app, and picking apps to add. JUnit builds a new instance
 * for each test, so each test gets a user Ann with her token stored, after the view model factory
 * is reset, and every screen starts signed in. Helpers start an activity by class with an optional
 * intent, type into or read a field whether its id names a TextInputLayout or a bare EditText, and
 * click and then idle. Outcomes are read from the server's records, the latest toast, the
 * activity's result and WorkManager's unique work.
 */
package org.dradavia.myappstimelite

import android.Manifest
import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import app.core.LoadState
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.dradavia.myappstimelite.features.profile.activity.AddAppsActivity
import org.dradavia.myappstimelite.features.profile.activity.ChangeAppNickActivity
import org.dradavia.myappstimelite.features.profile.activity.ChangeNickActivity
import org.dradavia.myappstimelite.features.profile.activity.ChangeProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {

    private val server: StubServer = TestSupport.server()
    private val annId = server.addUser("ann@example.com", "Annpass12", "Ann")

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so server and annId
     * already exist when the token is made here.
     */
    init {
        TestSupport.resetViewModelFactory()
        TestSupport.app.preferences.token = server.tokenFor(annId)
    }

    /**
     * Setting the class name on the given intent lets callers pass an intent that only holds
     * extras; the activity is set up and the main looper idled before it is returned.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent.setClassName(TestSupport.app, type.name)).setup().get()
            .also { TestSupport.idle() }

    private fun Activity.type(id: Int, text: String) {
        // An id on a TextInputLayout is resolved to its inner EditText, which must exist; any
        // other view must be an EditText, or the cast throws.
        val view = findViewById<View>(id)
        (if (view is TextInputLayout) view.editText!! else view as EditText).setText(text)
    }

    private fun Activity.text(id: Int): String {
        val view = findViewById<View>(id)
        return (if (view is TextInputLayout) view.editText!! else view as EditText).text.toString()
    }

    private fun Activity.click(id: Int) {
        // Idling after the click runs any work it posted, so the caller can assert on the result
        // right away.
        findViewById<View>(id).performClick()
        TestSupport.idle()
    }

    /** The media store as the image picker's answer points into it: name, size and path of a file. */
    class PickedImages : ContentProvider() {
        /**
         * Every query, whatever the uri, answers with one row: the display name, the size and the
         * path of the shared file under the _data column. The file must be assigned before the
         * first query, or the lateinit access throws. Insert returns null, and delete and update
         * change nothing.
         */
        companion object { lateinit var file: File }
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "_data")).apply { addRow(arrayOf(file.name, file.length(), file.path)) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * Reads the work registered under this unique name; get blocks until WorkManager answers.
     */
    private fun scheduled() =
        WorkManager.getInstance(TestSupport.app).getWorkInfosForUniqueWork("TAG_SEND_STAT_PERIODICALLY").get()

    /**
     * Returns null when no toast has been shown.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Stores a nick setting on the server as another device of the user would. */
    private fun putNick(packageName: String, published: Boolean, nick: String) {
        // Parameters go into the query string as they are, so callers pass plain words. The token
        // goes in the apps header, and anything but 200 fails the test.
        val url = URL("${server.baseUrl()}api/v1/my/apps/settings/nick?packageName=$packageName&published=$published&nickName=$nick")
        (url.openConnection() as HttpURLConnection).run {
            requestMethod = "PUT"
            setRequestProperty("apps", TestSupport.app.preferences.token)
            assertEquals(200, responseCode)
            disconnect()
        }
    }

    @Test
    fun changeProfileLoadsSavesAndUploadsTheAvatar() {
        // Bob holds the nick that Ann later tries to take.
        server.addUser("bob@example.com", "Bobpass12", "Bob")
        // Granting read storage lets the screen open the picker without asking for the permission.
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val screen = start(ChangeProfileActivity::class.java)
        TestSupport.waitFor { screen.text(R.id.nickname_input) == "Ann" }
        assertEquals("", screen.text(R.id.aboutInput))
        // The stats upload is scheduled only once the user's id is known.
        assertEquals(annId, TestSupport.app.preferences.userId)
        // The first screen has loaded Ann and stored her id, yet no upload work exists yet.
        assertTrue(scheduled().isEmpty())

        // Nothing changed: the screen closes as cancelled.
        screen.click(R.id.saveChangesLayout)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)

        // A second screen is needed because the first one finished as cancelled.
        val form = start(ChangeProfileActivity::class.java)
        TestSupport.waitFor { form.text(R.id.nickname_input) == "Ann" }
        // By the time this screen has loaded, the upload work exists exactly once and has not
        // finished.
        assertFalse(scheduled().single().state.isFinished)
        // An image over 8 MB is refused before any upload.
        fun pick(image: Uri) {
            // The photo button must start ACTION_PICK on the external image store; the test
            // answers that request with RESULT_OK and the image uri, as the picker would.
            form.click(R.id.changePhotoLayout)
            val picker = shadowOf(form).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, picker.intent.action)
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.intent.data)
            shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(image))
            TestSupport.idle()
        }
        // setLength gives the file 8 * 1024 * 1024 + 1 = 8,388,609 bytes, one byte over the limit,
        // without writing any content.
        val big = File.createTempFile("big", ".png").apply { RandomAccessFile(this, "rw").use { it.setLength(8L * 1024 * 1024 + 1) } }
        pick(Uri.fromFile(big))
        assertEquals(form.getString(R.string.max_file_size_error), toast())
        // The refusal happens on the device, so the server's upload count for the avatar path is
        // still 0.
        assertEquals(0, server.uploads("user/avatar/upload"))
        // A small one from the media store is uploaded and set as the avatar; text being edited stays.
        form.type(R.id.aboutInput, "Counting minutes")
        // The provider is registered under the media authority, so the content uri below resolves
        // to it and reports this 3-byte file.
        PickedImages.file = File.createTempFile("face", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        Robolectric.setupContentProvider(PickedImages::class.java, "media")
        pick(Uri.parse("content://media/internal/images/media/7"))
        // The image load must succeed first and the profile reload after it; only then are the
        // server's avatar and upload count checked.
        TestSupport.waitFor { form.viewModel!!.imageLiveData.value?.status == LoadState.SUCCESS }
        TestSupport.waitFor { form.viewModel!!.profileLiveData.value?.status == LoadState.SUCCESS }
        assertTrue(server.avatar(annId) != null)
        assertEquals(1, server.uploads("user/avatar/upload"))
        // Text typed before the pick is still in the field after the profile reloads.
        assertEquals("Counting minutes", form.text(R.id.aboutInput))

        // A name another user holds is refused with the server's text; a free one is saved.
        form.type(R.id.nickname_input, "Bob")
        // Saving a nick that Bob holds shows the server's own message as a toast and leaves the
        // screen open.
        form.click(R.id.saveChangesLayout)
        TestSupport.waitFor { toast() == "This nickname is already taken" }
        // The trailing space is trimmed, so the server stores Annie.
        form.type(R.id.nickname_input, "Annie ")
        form.type(R.id.aboutInput, "Counting minutes")
        form.click(R.id.saveChangesLayout)
        TestSupport.waitFor { form.isFinishing }
        assertEquals("Annie", server.displayName(annId))
        assertEquals("Counting minutes", server.about(annId))
        // The result intent carries the saved name, the about text and an avatar path ending in
        // the picked file's .png extension.
        val result = shadowOf(form).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        assertEquals("Annie", result.getStringExtra("user_name"))
        assertEquals("Counting minutes", result.getStringExtra("about"))
        assertTrue(result.getStringExtra("avatar")!!.endsWith(".png"))
    }

    @Test
    fun changeNickChecksTheNickAndSavesIt() {
        server.addUser("bob@example.com", "Bobpass12", "Bob")
        // The nick passed in the extra fills the field.
        val screen = start(ChangeNickActivity::class.java, Intent().putExtra("EXTRA_USER_NAME", "Ann"))
        assertEquals("Ann", screen.text(R.id.nickEditText))
        // Each bad input shows its own toast and saves nothing: blanks only, an inner space, and
        // 17 characters, one more than the 16 accepted below.
        for ((nick, error) in listOf(
            "   " to R.string.nick_error_empty_field,
            "an n" to R.string.nick_error_incorrect_symbols,
            "a".repeat(17) to R.string.nick_error_size,
        )) {
            screen.type(R.id.nickEditText, nick)
            screen.click(R.id.saveButton)
            assertEquals(screen.getString(error), toast())
        }
        assertEquals("Ann", server.displayName(annId))
        screen.type(R.id.nickEditText, "Bob")
        screen.click(R.id.saveButton)
        TestSupport.waitFor { toast() == "This nickname is already taken" }
        // After the server refuses Bob, the progress overlay is hidden again.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progressLayout).visibility)

        // Surrounding spaces are trimmed, leaving exactly 16 characters, and both the server and
        // the result extra get the trimmed nick.
        screen.type(R.id.nickEditText, "  ${"a".repeat(16)}  ")
        screen.click(R.id.saveButton)
        TestSupport.waitFor { screen.isFinishing }
        assertEquals("a".repeat(16), server.displayName(annId))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("a".repeat(16), shadowOf(screen).resultIntent.getStringExtra("EXTRA_USER_NAME"))
    }

    @Test
    fun changeAppNickShowsSavesAndRemovesTheNick() {
        val now = System.currentTimeMillis()
        TestSupport.grantUsageAccess()
        TestSupport.installApp("com.example.maps", "Maps")
        // Adds a daily usage bucket for Maps that runs from two days before now to one minute
        // before now.
        TestSupport.addBucket(UsageStatsManager.INTERVAL_DAILY, "com.example.maps", 1800, now - 2 * 86_400_000L, now - 60_000)
        // An unpublished nick is already on the server, so the screen must load Navi with the
        // switch off.
        putNick("com.example.maps", false, "Navi")
        val intent = Intent().putExtra("EXTRA_USER_ID", annId).putExtra("EXTRA_PACKAGE_NAME", "com.example.maps")
            .putExtra("EXTRA_IS_ME", true).putExtra("EXTRA_APP_NAME", "Maps")

        // Each screen gets a copy of the shared intent, so the later screen can change one extra
        // without touching this one.
        val screen = start(ChangeAppNickActivity::class.java, Intent(intent))
        TestSupport.waitFor { screen.text(R.id.nickEditText) == "Navi" }
        assertFalse(screen.findViewById<SwitchCompat>(R.id.publishedSwitch).isChecked)
        assertEquals(screen.getString(R.string.name_this_app, "Maps"),
            screen.findViewById<TextView>(R.id.titleTextView).text.toString())

        // 201 characters is over the limit: the error is set on the field's layout and the server
        // still holds Navi.
        screen.type(R.id.nickEditText, "n".repeat(201))
        screen.click(R.id.saveButton)
        assertEquals(screen.getString(R.string.error_max_nick_length),
            screen.findViewById<TextInputLayout>(R.id.nickEditText).error.toString())
        assertEquals("Navi", server.nickSetting(annId, "com.example.maps")["nickName"])

        // The nick is trimmed to Navigator, and clicking the switch turns published on.
        screen.type(R.id.nickEditText, " Navigator ")
        screen.click(R.id.publishedSwitch)
        screen.click(R.id.saveButton)
        TestSupport.waitFor { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertNull(screen.findViewById<TextInputLayout>(R.id.nickEditText).error)
        assertEquals(mapOf("published" to true, "nickName" to "Navigator"), server.nickSetting(annId, "com.example.maps"))

        // Remove saves an empty nick, published, whatever the switch says; not forced, the screen
        // shows the repository's cached list.
        putNick("com.example.maps", false, "Navi")
        // The nick is reset on the server before this second screen, which is opened with
        // EXTRA_IS_ME false.
        val again = start(ChangeAppNickActivity::class.java, Intent(intent).putExtra("EXTRA_IS_ME", false))
        TestSupport.waitFor { again.text(R.id.nickEditText) == "Navi" }
        again.click(R.id.removeLayout)
        TestSupport.waitFor { again.isFinishing }
        assertEquals(mapOf("published" to true, "nickName" to ""), server.nickSetting(annId, "com.example.maps"))
    }

    @Test
    fun addAppsListsLaunchableAppsAndSearchesByName() {
        // Map Sync is installed without a launcher entry and must not be listed.
        TestSupport.installApp("com.example.maps", "Road Maps")
        TestSupport.installApp("com.example.mail", "Mail")
        TestSupport.installApp("com.example.sync", "Map Sync", launchable = false)
        val screen = start(AddAppsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Each row as its name and whether it is checked.
        fun rows(): Map<String, Boolean> {
            // Measuring and laying out the list makes the RecyclerView create its rows; the 4000
            // px height leaves room for every row, so childCount covers the whole list.
            list.measure(0, 0); list.layout(0, 0, 1000, 4000)
            return (0 until list.childCount).map { list.getChildAt(it) }.associate {
                it.findViewById<TextView>(R.id.appNameTextView).text.toString() to it.findViewById<CheckBox>(R.id.checkBox).isChecked
            }
        }
        fun search(text: String, count: Int) {
            screen.type(R.id.searchEditText, text)
            // Each wait advances the main looper 250 ms, so a delayed search can run, until the
            // adapter holds the expected count.
            TestSupport.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); list.adapter!!.itemCount == count }
        }
        TestSupport.waitFor { list.adapter!!.itemCount == 3 }
        // Besides the two launchable installs, the list holds an entry named Apps Time, and
        // nothing starts checked.
        assertEquals(mapOf("Apps Time" to false, "Mail" to false, "Road Maps" to false), rows())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progressLayout).visibility)

        // MAP matches only Road Maps, so matching ignores case and leaves out the unlisted Map
        // Sync.
        search("MAP", 1)
        assertEquals(mapOf("Road Maps" to false), rows())
        list.getChildAt(0).findViewById<View>(R.id.clickLayout).performClick()
        assertEquals(mapOf("Road Maps" to true), rows())
        // A blank search brings back every app; the check stays with its app.
        search(" ", 3)
        // A blank search shows all three rows again, and the check stays with Road Maps.
        assertEquals(mapOf("Apps Time" to false, "Mail" to false, "Road Maps" to true), rows())
    }
}
