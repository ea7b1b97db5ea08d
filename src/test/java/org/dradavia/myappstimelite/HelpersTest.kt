/*
 * Tests small helpers one at a time, each with input built directly rather than through the app's
 * screens. The tests cover okio's UTF-8, hex and segment arithmetic, user and page-state mapping,
 * and the service registry's caching and retry. They also cover package filtering, conversion of
 * event parameters to a Bundle, resolving URIs to file paths, and building the mail chooser.
 * Package-manager and content-provider state is set up through Robolectric shadows just before it
 * is needed.
 */
package org.dradavia.myappstimelite

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Parcelable
import android.provider.DocumentsContract
import app.core.InstalledAppFilter
import app.core.MediaHelper
import app.core.analytics.firebase.FirebaseTracker
import app.registry.Service
import app.registry.ServiceRegistry
import app.share.ShareIntents
import app.ui.main.PagerTab
import app.ui.pages.PageStateViewModel
import java.util.Date
import okio.internal.ByteStringFunctions
import okio.internal.SegmentedByteStringFunctions
import okio.internal.SegmentedBytes
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.features.main.MainFragmentRepository
import org.dradavia.myappstimelite.model.FindUserDataItemDto
import org.dradavia.myappstimelite.model.PageState
import org.dradavia.myappstimelite.model.TopUserItemDto
import org.dradavia.myappstimelite.model.UserItem
import org.dradavia.myappstimelite.model.App
import org.dradavia.myappstimelite.model.mapper.UserItemMapper_Factory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    /**
     * Lets byte tables be written as ints; toByte keeps the low eight bits, so values above 0x7F
     * become negative bytes.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun countsUtf16CharsOfUtf8CodePoints() {
        // Code point index 2 in "abc" maps to char index 2; an index past the end (5) stops at the
        // string's length of 3.
        assertEquals(2, ByteStringFunctions.codePointIndexToCharIndex("abc".toByteArray(), 2))
        assertEquals(3, ByteStringFunctions.codePointIndexToCharIndex("abc".toByteArray(), 5))
        // 2-, 3- and 4-byte sequences; a supplementary code point takes two chars
        assertEquals(4, ByteStringFunctions.codePointIndexToCharIndex(bytes(0x61, 0xC3, 0xA9, 0xF0, 0x9F, 0x98, 0x80), 3))
        // The 3-byte sequence takes one char and the ASCII byte another, so index 2 gives 2.
        assertEquals(2, ByteStringFunctions.codePointIndexToCharIndex(bytes(0xE2, 0x82, 0xAC, 0x61), 2))
        // invalid: a lone continuation byte, an overlong form, a truncated tail before the target
        assertEquals(-1, ByteStringFunctions.codePointIndexToCharIndex(bytes(0x80), 1))
        assertEquals(-1, ByteStringFunctions.codePointIndexToCharIndex(bytes(0xC0, 0x80), 1))
        assertEquals(-1, ByteStringFunctions.codePointIndexToCharIndex(bytes(0x61, 0xC3), 2))
        // The truncated tail lies after index 1, so it is never checked and the count is 1.
        assertEquals(1, ByteStringFunctions.codePointIndexToCharIndex(bytes(0x61, 0xC3), 1))
        // control characters fail before the target, LF passes, one at the target does not count
        assertEquals(-1, ByteStringFunctions.codePointIndexToCharIndex(bytes(0x01, 0x61), 2))
        assertEquals(2, ByteStringFunctions.codePointIndexToCharIndex("\na".toByteArray(), 2))
        assertEquals(1, ByteStringFunctions.codePointIndexToCharIndex(bytes(0x61, 0x01), 1))
    }

    @Test
    fun readsHexDigitsAndSearchesSegments() {
        // Upper- and lowercase hex letters decode alike; 'g' must throw IllegalArgumentException.
        assertEquals(listOf(0, 9, 10, 15, 10, 15), "09afAF".map { ByteStringFunctions.decodeHexDigit(it) })
        try {
            ByteStringFunctions.decodeHexDigit('g')
            fail()
        } catch (expected: IllegalArgumentException) {
        }
        assertEquals(1, SegmentedByteStringFunctions.binarySearch(intArrayOf(10, 20, 30), 20, 0, 3))
        // 25 is not in the array; its insertion point is 2, returned as 2.inv() = −3.
        assertEquals(2.inv(), SegmentedByteStringFunctions.binarySearch(intArrayOf(10, 20, 30), 25, 0, 3))
        // three segments ending at byte 3, 7 and 10
        val segmented = SegmentedBytes(arrayOf(ByteArray(3), ByteArray(4), ByteArray(3)), intArrayOf(3, 7, 10, 0, 3, 7))
        // Offsets 0 and 2 lie in segment 0, 3 and 6 in segment 1, and 7 and 9 in segment 2.
        assertEquals(listOf(0, 0, 1, 1, 2, 2), listOf(0, 2, 3, 6, 7, 9).map { SegmentedByteStringFunctions.segment(segmented, it) })
    }

    @Test
    fun mapsFoundAndTopUsers() {
        // The mapper is used as a function and maps each DTO type to its UserItem subtype.
        val mapper = UserItemMapper_Factory.create().get()
        assertEquals(UserItem.Founded("u1", "ann", null), mapper(FindUserDataItemDto("u1", "ann", null)))
        val apps = listOf(App(1, "a.b", "A", null), App(2, "c.d", "C", "x"))
        // The constructor arguments are given as id, avatar, name and apps; the result holds id,
        // name, avatar and the app count of 2.
        assertEquals(UserItem.Top("u2", "bob", "av", 2), mapper(TopUserItemDto("u2", "av", "bob", apps)))
    }

    /**
     * The counter is kept in the companion object, so it is shared by every instance and is reset
     * by the test.
     */
    class FailingOnceService(app: MyAppsTimeApplication) : Service {
        override fun init() {
            // The comparison uses the value before the increment, so only the first call throws
            // and every later call succeeds.
            if (inits++ == 0) throw IllegalStateException("first init fails")
        }

        override fun retire() {}

        companion object {
            var inits = 0
        }
    }

    @Test
    fun registryCachesServicesAfterInitAndRetiresThem() {
        val registry = ServiceRegistry(TestSupport.app)
        // The first lookup creates the repository; later lookups must return the same object.
        val repository = registry[MainFragmentRepository::class.java]
        repository.updateItem(PagerTab.TOP_APPS)
        assertSame(repository, registry[MainFragmentRepository::class.java])
        registry.retireAll()
        // Retiring the services does not drop them from the cache; the same instance is still
        // returned.
        assertSame(repository, registry[MainFragmentRepository::class.java])
        assertEquals(PagerTab.STATISTICS, repository.selectedItem)

        FailingOnceService.inits = 0
        try {
            // The first init throws out of the lookup itself.
            registry[FailingOnceService::class.java]
            fail()
        } catch (expected: IllegalStateException) {
        }
        // The failed service was not cached, so this lookup creates one again and runs init a
        // second time, which succeeds.
        val service = registry[FailingOnceService::class.java]
        assertSame(service, registry[FailingOnceService::class.java])
        // The later lookup returned the cached service without running init again, so the count
        // stays at 2.
        assertEquals(2, FailingOnceService.inits)
    }

    @Test
    fun keepsAStackOfPageStates() {
        val model = PageStateViewModel(TestSupport.app)
        model.addUserPage("u7")
        // On a fresh model, adding a user page yields the root state 0 followed by page 1 carrying
        // the user id.
        assertEquals(listOf(PageState(0), PageState(1, listOf("u7"))), model.pageStates.value)
        // Replacing the states drops the whole stack, leaving only the given state.
        model.replaceStates(PageState(2))
        assertEquals(listOf(PageState(2)), model.pageStates.value)
    }

    @Test
    fun ignoresIncalluiOnlyByItsFirstPart() {
        assertTrue(InstalledAppFilter.isIgnoredPackage("incallui.x"))
        // Only the first dotted part is compared, so the name is ignored only as a prefix.
        assertFalse(InstalledAppFilter.isIgnoredPackage("com.android.incallui"))
        TestSupport.installApp("com.example.launchable", "Launchable")
        TestSupport.installApp("com.example.service", "Service", launchable = false)
        val pm = TestSupport.app.packageManager
        assertFalse(InstalledAppFilter.isNotLaunchable(pm, "com.example.launchable"))
        assertTrue(InstalledAppFilter.isNotLaunchable(pm, "com.example.service"))
        // "incallui" was never installed, and isNotLaunchable still returns false for it.
        assertFalse(InstalledAppFilter.isNotLaunchable(pm, "incallui"))
    }

    @Test
    fun convertsEventParamsToABundleByType() {
        val tracker = FirebaseTracker(TestSupport.app)
        val date = Date(5)
        val uri = Uri.parse("https://a.example")
        val bundle = with(tracker) {
            // toBundle is an extension in the tracker's scope. Int, Long, Double, Boolean and
            // String map to typed entries, Date is stored as Serializable and Uri as Parcelable. A
            // value of any other type is left out without an error.
            mapOf<String, Any>("i" to 1, "l" to 2L, "d" to 1.5, "b" to true, "s" to "x", "date" to date, "uri" to uri, "other" to Any()).toBundle()
        }
        assertEquals(1, bundle.getInt("i"))
        assertEquals(2L, bundle.getLong("l"))
        assertEquals(1.5, bundle.getDouble("d"), 0.0)
        assertTrue(bundle.getBoolean("b"))
        assertEquals("x", bundle.getString("s"))
        assertEquals(date, bundle.getSerializable("date"))
        assertEquals(uri, bundle.getParcelable<Parcelable>("uri"))
        assertFalse(bundle.containsKey("other"))
        // A null map gives an empty bundle.
        assertTrue(with(tracker) { null.toBundle() }.isEmpty)
    }

    /**
     * Answers every query with a one-row cursor whose "_data" column holds a path built from the
     * URI's last segment.
     */
    class DataProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf("/storage/pictures/${uri.lastPathSegment}")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun mapsFileAndContentUrisToPaths() {
        val context = TestSupport.app
        Robolectric.buildContentProvider(DataProvider::class.java).create("media.example")
        // A file URI gives its path as-is; a content URI gives the "_data" column from the
        // provider registered above.
        assertEquals("/sdcard/a.png", MediaHelper.getFilePathFromUri(context, Uri.parse("file:///sdcard/a.png")))
        assertEquals("/storage/pictures/b.png", MediaHelper.getFilePathFromUri(context, Uri.parse("content://media.example/b.png")))
        // For the photos authority, the last path segment is returned instead of a query.
        assertEquals("c.jpg", MediaHelper.getFilePathFromUri(context, Uri.parse("content://com.google.android.apps.photos.content/x/c.jpg")))
        // Other schemes give null.
        assertNull(MediaHelper.getFilePathFromUri(context, Uri.parse("https://a.example/d.png")))
        // A download whose document id is its raw path.
        val downloads = "com.android.providers.downloads.documents"
        // Registering a provider for this authority under PROVIDER_INTERFACE makes
        // DocumentsContract treat the URI as a document, so its "raw:" id can be read as a path.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE),
            ResolveInfo().apply { providerInfo = ProviderInfo().apply { authority = downloads; packageName = "com.android.providers.downloads" } })
        assertEquals("/storage/emulated/0/Download/e.pdf", MediaHelper.getFilePathFromUri(context,
            DocumentsContract.buildDocumentUri(downloads, "raw:/storage/emulated/0/Download/e.pdf")))
    }

    @Test
    fun offersTheMailAppsOrAPlainChooser() {
        val context = TestSupport.app
        val mail = Intent(Intent.ACTION_SEND).setType("message/rfc822")
        val plain = ShareIntents.createChooser(context, mail, "Send")
        // With no app answering mailto, a plain chooser is built whose target intent names no
        // package.
        assertNull((plain.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.`package`)

        val mailto = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@domain.com", null))
        // Two mail apps now resolve mailto, in this order.
        for (pkg in listOf("com.example.mail1", "com.example.mail2")) {
            shadowOf(context.packageManager).addResolveInfoForIntent(mailto, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Compose" }
            })
        }
        val chooser = ShareIntents.createChooser(context, mail, "Send")
        // The first mail app becomes the chooser's main target, and the rest go into
        // EXTRA_INITIAL_INTENTS; the original MIME type is kept.
        assertEquals("com.example.mail1", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.`package`)
        val others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).`package` }
        assertArrayEquals(arrayOf("com.example.mail2"), others.toTypedArray())
        assertEquals("message/rfc822", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }
}
