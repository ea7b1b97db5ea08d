/*
 * Checks which screen MainActivity opens depending on usage access, after the application's Dagger
 * component has been built.
 */
package org.dradavia.myappstimelite

import android.view.View
import androidx.viewpager.widget.ViewPager
import app.injection.DaggerAppComponent
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.features.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsOnThePermissionScreenWithoutUsageAccess() {
        // The application's component must be the generated Dagger implementation.
        assertTrue(MyAppsTimeApplication.component is DaggerAppComponent)
        // The property is read only so that creating it runs; the test fails if that throws.
        TestSupport.app.mRestApiHelper
        // Passing false revokes usage access, so the activity must offer the button that enables
        // it.
        TestSupport.grantUsageAccess(false)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            TestSupport.idle()
            val button = controller.get().findViewById<View>(R.id.resolution_enable)
            assertEquals(View.VISIBLE, button.visibility)
        }
    }

    @Test
    fun showsTheTwoTabsWithUsageAccess() {
        TestSupport.grantUsageAccess()
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            TestSupport.idle()
            val activity = controller.get()
            val pager = activity.findViewById<ViewPager>(R.id.viewpager)
            // The pager has exactly two pages, titled in the same order as the bottom navigation
            // items checked below.
            assertEquals(2, pager.adapter!!.count)
            assertEquals("Top apps", pager.adapter!!.getPageTitle(0))
            assertEquals("Statistics", pager.adapter!!.getPageTitle(1))
            val menu = activity.findViewById<BottomNavigationView>(R.id.bottom_nav).menu
            assertEquals(listOf("Top apps", "Statistics"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        }
    }
}
