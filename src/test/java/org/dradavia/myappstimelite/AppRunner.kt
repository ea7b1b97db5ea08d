/*
 * Seeds three installed apps, each with one recorded ten-minute session and a daily usage bucket,
 * so the screens have data to show. It then resolves either the launcher intent or a named
 * activity and builds that activity. The main looper is pumped for about a second so background
 * results can post. Finally the window's decor view is drawn into a bitmap, and the shown TextView
 * texts are collected in view-tree order.
 */
package org.dradavia.myappstimelite

import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here: `mvn test -Dtest=AppRunner [-Dactivity=...]`.
 * Runs the server stand-in, grants usage access, records some usage, starts the launcher activity
 * (or the one named), and writes target/screen.png and target/screen.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {

    @Test
    fun run() {
        TestSupport.server()
        TestSupport.grantUsageAccess()
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        listOf("com.example.mail" to "Mail", "com.example.maps" to "Maps", "com.example.music" to "Music")
            .forEachIndexed { i, (pkg, label) ->
                TestSupport.installApp(pkg, label)
                // Sessions are staggered by index: i = 0 runs from 20 to 10 minutes ago, i = 1
                // from 30 to 20, i = 2 from 40 to 30.
                TestSupport.recordUsage(pkg, now - (i + 2) * 600_000L, now - (i + 1) * 600_000L)
                // Bucket times are (3 − i) × 1800 seconds, giving 5400, 3600 and 1800, each
                // spanning 30 hours ago to 1 hour ago.
                TestSupport.addBucket(UsageStatsManager.INTERVAL_DAILY, pkg, (3L - i) * 1800, now - 30 * hour, now - hour)
            }

        val app = TestSupport.app
        // A blank property counts as absent, so the launcher activity is used.
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() }
        val intent = if (name == null) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            // A name starting with "." is taken as relative to the app's package and prefixed with
            // it; any other name is used as a full class name.
            Intent().setClassName(app.packageName, if (name.startsWith(".")) app.packageName + name else name)
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        Robolectric.buildActivity(type, intent).setup().use { controller ->
            repeat(20) { TestSupport.idle(); Thread.sleep(50) }
            val root = controller.get().window.decorView
            // createBitmap throws when either size is zero, so the decor view must have been laid
            // out by now.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            File("target/screen.txt").writeText(visibleText(root).joinToString("\n"))
            println("Wrote target/screen.png and target/screen.txt for ${type.name}")
        }
    }

    /**
     * Skips any subtree that is not shown, and takes the non-blank text of any TextView, including
     * subclasses such as buttons and edit fields. Child groups are visited in child order, and
     * other views yield nothing.
     */
    private fun visibleText(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        else -> emptyList()
    }
}
