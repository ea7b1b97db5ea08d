/*
 * Hosts a two-page ViewPager and a bottom navigation bar and keeps them in step. Page changes send
 * a Firebase screen view, reset the activity's navigation icon, tell ad-aware pages they are
 * visible, record the tab in MainFragmentRepository and select the matching menu item. Menu taps
 * send a Yandex event and move the pager. On start the saved tab is restored unless a deep-link
 * display name is set. Each resume sends the user to the permission screen while usage-stats
 * access is missing.
 */
package org.dradavia.myappstimelite.features.main

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager
import app.core.DisplayNameHolder
import app.core.UiUtils
import app.core.analytics.AnalyticsEvent
import app.core.analytics.firebase.FirebaseEvent
import app.core.analytics.firebase.FirebaseTracker
import app.core.analytics.yandex.YandexTracker
import app.core.callbacks.Callback
import app.core.callbacks.Condition
import app.ui.base.AdsCallback
import app.ui.base.BaseScreenFragment
import app.permissions.hasUsageStatsPermission
import app.ui.main.MainPagerAdapter
import app.ui.main.PagerTab
import com.google.android.material.bottomnavigation.BottomNavigationView
import javax.inject.Inject
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.base.ui.DialogFragmentPresenter

class MainFragment : BaseScreenFragment() {

    /**
     * Looked up in the application's service registry on first use, so the tab state is kept
     * outside this fragment.
     */
    private val repository: MainFragmentRepository by lazy {
        app.repositories[MainFragmentRepository::class.java]
    }

    @Inject
    lateinit var mDeepLinkHelper: DisplayNameHolder
    @Inject
    lateinit var mYandexAnalyticsHelper: YandexTracker
    @Inject
    lateinit var mFirebaseAnalyticsHelper: FirebaseTracker
    private lateinit var dialogPresenter: DialogFragmentPresenter

    private lateinit var viewpager: ViewPager
    private lateinit var bottomNavigationView: BottomNavigationView
    private val handler = Handler(Looper.getMainLooper())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must run here, before onActivityCreated calls setupViewPager, which uses the
        // trackers and mDeepLinkHelper.
        MyAppsTimeApplication.component.injectMainFragment(this)

        // The presenter observes this fragment's lifecycle but shows dialogs through the
        // activity's fragment manager.
        dialogPresenter = DialogFragmentPresenter(requireActivity(), false)
        lifecycle.addObserver(dialogPresenter)

        setupDependencies()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated has found viewpager and bottomNavigationView, which
        // setupViewPager needs.
        setupViewPager()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so coming back without granting access redirects again.
        activity?.takeIf{ !it.hasUsageStatsPermission }?.let {
            findNavController().navigate(R.id.action_to_permissionFragment)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bottomNavigationView = view.findViewById(R.id.bottom_nav)
        viewpager = view.findViewById(R.id.viewpager)
    }

    fun getTabWidth(): Int {
        val display = activity?.windowManager?.defaultDisplay ?: return -1
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        // A quarter of the screen width in pixels, e.g. 1080 gives 270; -1 when no activity is
        // attached.
        return metrics.widthPixels / 4
    }

    private fun setupViewPager() {
        val pageAdapter = MainPagerAdapter(childFragmentManager, context)
        viewpager.adapter = pageAdapter
        viewpager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                activity?.currentFocus?.let {
                    UiUtils.hideKeyboard(mContext, it)
                }

                mFirebaseAnalyticsHelper.track(
                    FirebaseEvent(
                        "screen_view",
                        mapOf(
                            "screen_name" to pageAdapter.getPageTitle(position).toString(),
                            "screen_class" to "MainActivity"
                        )
                    )
                )

                // The cast needs the host to be MainActivity and throws otherwise.
                activity?.let {
                    (it as MainActivity).clearNavigationIcon()
                }

                val fragment = pageAdapter.getItem(position)
                if (fragment is AdsCallback) {
                    fragment.onAdsReady()
                }

                repository.updateItem(PagerTab.fromPosition(position))
                // Keeps the bar in step after a swipe; position 0 maps to top_tab, 1 to time_tab,
                // any other to 0.
                bottomNavigationView.selectedItemId = positionToMenuId(position)
            }
        })

        bottomNavigationView = requireView().findViewById(R.id.bottom_nav)
        bottomNavigationView.setOnNavigationItemSelectedListener {
            activity?.let {
                (it as MainActivity).run {
                    // The title is reset to the app name only when it differs.
                    if (toolbarTitle != getString(R.string.app_name)) {
                        toolbarTitle = getString(R.string.app_name)
                    }
                }
            }

            when (it.itemId) {
                R.id.top_tab -> {
                    mYandexAnalyticsHelper.track(AnalyticsEvent("top_tab"))
                    viewpager.setCurrentItem(0, true)
                }
                R.id.time_tab -> {
                    mYandexAnalyticsHelper.track(AnalyticsEvent("time_tab"))
                    viewpager.setCurrentItem(1, true)
                }
            }
            // Returning true lets the bar show the tapped item as selected, even for ids that do
            // not move the pager.
            true
        }

        // Reselecting the current tab runs that page's Callback when it has one; an unknown id
        // maps to position -1.
        bottomNavigationView.setOnNavigationItemReselectedListener {
            (pageAdapter.getItem(menuIdToPosition(it.itemId)) as? Callback)?.run()
        }

        // The saved tab is restored only without a deep-link display name; otherwise the pager
        // keeps its current page.
        if (mDeepLinkHelper.displayName.isEmpty()) {
            viewpager.setCurrentItem(repository.selectedItem.position)
        }
    }

    fun canGoBack(): Boolean {
        // The tag matches the one FragmentPagerAdapter gives its pages when item ids equal
        // positions.
        val fragment =
            childFragmentManager.findFragmentByTag("android:switcher:${R.id.viewpager}:${viewpager.currentItem}")
        // Back is allowed unless the current page is a Condition whose check returns false; no
        // page found also allows it.
        return if (fragment != null && fragment is Condition) fragment.check() else true
    }


    private fun setupDependencies() {

    }

    override fun getLayoutId() = R.layout.screen_main_fragment

    private fun positionToMenuId(position: Int): Int {
        return when (position) {
            0 -> R.id.top_tab
            1 -> R.id.time_tab
            else -> 0
        }
    }

    /**
     * Inverse of positionToMenuId.
     */
    private fun menuIdToPosition(menuId: Int): Int {
        return when (menuId) {
            R.id.top_tab -> 0
            R.id.time_tab -> 1
            else -> -1
        }
    }


}
