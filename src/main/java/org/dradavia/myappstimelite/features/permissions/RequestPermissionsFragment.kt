/*
 * Shows instructions for granting usage-stats access and sends the user to the system usage access
 * settings. Each resume logs a screen-show event and reports whether a pending trip to settings
 * ended with access granted. It then moves on to the main screen once access exists. The trackers
 * are injected in onCreate, so they are ready before the first onResume uses them, and
 * awaitingSettingsResult links the button click to the next resume.
 */
package org.dradavia.myappstimelite.features.permissions

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.ConfigurationCompat
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import app.core.analytics.AnalyticsEvent
import app.core.analytics.firebase.FirebaseTracker
import app.core.analytics.yandex.YandexTracker
import app.permissions.hasUsageStatsPermission
import app.ui.base.BaseScreenFragment
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import javax.inject.Inject

class RequestPermissionsFragment: BaseScreenFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_request_permissions
    }

    private lateinit var resolutionEnable: TextView
    /**
     * True only between a settings launch that did not throw and the next onResume, so the enabled
     * or not-enabled outcome is reported once per trip to settings.
     */
    private var awaitingSettingsResult = false
    @Inject
    lateinit var mYandexAnalyticsHelper: YandexTracker
    @Inject
    lateinit var mFirebaseAnalyticsHelper: FirebaseTracker


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyAppsTimeApplication.component.injectRequestPermissionsFragment(this)
    }

    override fun onResume() {
        super.onResume()
        // Reporting runs before navigation so the outcome of a settings trip is tracked even when
        // this resume leads straight to the main screen.
        reportUsageScreenResult()
        if (activity != null && activity!!.hasUsageStatsPermission) {
            findNavController().navigate(R.id.mainFragment)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        resolutionEnable = view.findViewById(R.id.resolution_enable)
        resolutionEnable.setOnClickListener(::onEnableClick)


        // Only the first locale is checked; a language containing "ru" in any case picks the
        // Russian instruction image, and any other language, such as "en" or "de", gets the
        // English one.
        val lang = ConfigurationCompat.getLocales(resources.configuration)[0].language

        Glide.with(this)
            .load(if (lang.contains("ru", true)) R.drawable.ic_interaction_ru else R.drawable.ic_interaction_en)
            .into(view.findViewById<ImageView>(R.id.instructionImageView))


        val turnOnAccessInfo = this.view?.findViewById<TextView>(R.id.turn_on_access_info)
        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists from API 24; older devices
        // fall back to the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val htmlText = Html.fromHtml(getString(R.string.turn_on_access_info), Html.FROM_HTML_MODE_COMPACT)
            turnOnAccessInfo!!.setText(htmlText, TextView.BufferType.SPANNABLE)
        } else {
            turnOnAccessInfo!!.setText(Html.fromHtml(getString(R.string.turn_on_access_info)), TextView.BufferType.SPANNABLE)
        }
    }

    private fun onEnableClick(view: View) {
        openUsageAccessSettings()
    }

    private fun openUsageAccessSettings() {
        mFirebaseAnalyticsHelper.track(AnalyticsEvent("usage_button_click"))
        mYandexAnalyticsHelper.track(AnalyticsEvent("enable_access_button"))

        // If startActivity throws SecurityException, the flag below is never set and a
        // not-supported toast is shown instead of the turn-on hint.
        try {
            val context = this.context
            if (context != null) {
                val intent = Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
            awaitingSettingsResult = true
            Toast.makeText(requireContext(), resources.getString(R.string.turn_on), Toast.LENGTH_LONG).show()
        } catch (e: SecurityException) {
            Toast.makeText(requireContext(), resources.getString(R.string.device_does_not_support), Toast.LENGTH_LONG).show()
        }
    }

    private fun reportUsageScreenResult() {
        //Первое - report юзера, что он окрыл такой экран
        mFirebaseAnalyticsHelper.track(AnalyticsEvent("usage_screen_show"))
        if (awaitingSettingsResult) {
            awaitingSettingsResult = false
            if (activity != null && activity!!.hasUsageStatsPermission) {
                mYandexAnalyticsHelper.track(AnalyticsEvent("access_enabled"))
            } else {
                mYandexAnalyticsHelper.track(AnalyticsEvent("access_not_enabled"))
            }
        }
    }
}
