/*
 * Shows the sign-up screen. It builds the terms and privacy links, checks email and password
 * locally and passes valid ones to the inherited viewModel's register, while the Google button
 * calls launchSignIn from the base class. The injected tracker logs the screen show and taps on
 * register, Google and both links, so onCreate must inject it before onViewCreated runs.
 * Registration progress comes back through registerResult, which observeViewModel feeds to
 * observeState to show or hide the progress overlay and show error messages.
 */
package org.dradavia.myappstimelite.features.profile.fragment

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.core.LoadState
import app.core.ViewModelActionState
import app.core.analytics.AnalyticsEvent
import app.core.analytics.yandex.YandexTracker
import app.core.UiUtils
import app.login.ui.BaseGoogleSignInFragment
import javax.inject.Inject
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication

class RegisterFragment : BaseGoogleSignInFragment() {

    @Inject
    lateinit var mYandexAnalyticsHelper: YandexTracker

    override fun getLayoutId(): Int {
        return R.layout.fragment_register
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Injection runs in onCreate, before onViewCreated, because mYandexAnalyticsHelper is
        // lateinit and reading it before injection throws UninitializedPropertyAccessException.
        MyAppsTimeApplication.component
            .injectRegisterFragment(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mYandexAnalyticsHelper.track(AnalyticsEvent("signup_screen_show"))

        // The span ranges come from integer resources, so they must match the characters of
        // terms_privacy_text in each translation or the links cover the wrong words; setSpan
        // throws IndexOutOfBoundsException if an end is past the text length.
        val links = SpannableString(getString(R.string.terms_privacy_text))

        val color = ContextCompat.getColor(mContext, R.color.link_color)
        links.setSpan(object : URLSpan("https://app.example/terms_of_use.html") {
            // URLSpan's own drawing colours and underlines the link, then this override replaces
            // only the colour with link_color and keeps the underline.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = color
            }
            // super.onClick opens the URL through an ACTION_VIEW intent, and the event is tracked
            // after that.
            override fun onClick(widget: View) {
                super.onClick(widget)

                mYandexAnalyticsHelper.track(AnalyticsEvent("signup_terms_of_use"))
            }
        }, mContext.resources.getInteger(R.integer.terms_of_use_start),
            mContext.resources.getInteger(R.integer.terms_of_use_end),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        links.setSpan(object : URLSpan("https://app.example/privacy_policy.html") {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = color
            }
            override fun onClick(widget: View) {
                super.onClick(widget)

                mYandexAnalyticsHelper.track(AnalyticsEvent("signup_privacy_policy"))
            }
        }, mContext.resources.getInteger(R.integer.privacy_policy_start),
            mContext.resources.getInteger(R.integer.privacy_policy_end),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<AppCompatTextView>(R.id.privacyPolicyTextView).setText(links)
        // Without LinkMovementMethod the text view does not pass taps to the URLSpans, so the
        // links would not respond.
        requireView().findViewById<AppCompatTextView>(R.id.privacyPolicyTextView).movementMethod =
            LinkMovementMethod()

        requireView().findViewById<CardView>(R.id.registerButton).setOnClickListener {
            onRegisterClick(it)
        }

        requireView().findViewById<FrameLayout>(R.id.loginLayout).setOnClickListener {
            onLoginClick(it)
        }

        requireView().findViewById<ConstraintLayout>(R.id.googleLayout).setOnClickListener {
            onGoogleClick(it)
        }

        requireView().findViewById<FrameLayout>(R.id.progressLayout).setOnClickListener {
            onProgressClick(it)
        }
    }

    private fun onProgressClick(view: View) {
        // No-op: keeps the progress overlay consuming clicks
    }

    private fun onLoginClick(view: View) {
        viewModel?.showLogin()
    }

    private fun onGoogleClick(view: View) {
        mYandexAnalyticsHelper.track(AnalyticsEvent("signup_continue_with_google"))

        launchSignIn()
    }

    private fun onRegisterClick(view: View) {
        // Tracking comes before validation, so signup_button is logged even when the input is then
        // rejected.
        mYandexAnalyticsHelper.track(AnalyticsEvent("signup_button"))

        // Formatting with %s turns the Editable into a plain String for the checks and for
        // register.
        val email = "%s".format(requireView().findViewById<AppCompatEditText>(R.id.loginEditText).text)
        if (!UiUtils.isValidEmail(email)) {
            Toast.makeText(mContext,
                R.string.error_invalid_email, Toast.LENGTH_SHORT).show()
            return
        }

        val password = "%s".format(requireView().findViewById<AppCompatEditText>(R.id.passwordEditText).text)
        // The pattern needs at least one lowercase letter, one uppercase letter and one digit, and
        // allows only ASCII letters and digits, 8 to 20 in all: Abcdefg1 passes, abcdefg1 fails
        // for lacking an uppercase letter, and Abcdef1! fails on the symbol.
        if ("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[a-zA-Z\\d]{8,20}$".toRegex().find(password) == null) {
            Toast.makeText(mContext, R.string.error_weak_password, Toast.LENGTH_SHORT)
                .show()
            return
        }

        // The keyboard is hidden only after both checks pass, so it stays open while the user
        // corrects the input.
        UiUtils.hideKeyboard(mContext, requireView().findViewById<AppCompatEditText>(R.id.loginEditText))
        UiUtils.hideKeyboard(mContext, requireView().findViewById<AppCompatEditText>(R.id.passwordEditText))

        viewModel?.register(email, password)
    }

    /**
     * LOADING shows the overlay, SUCCESS only hides it, and ERROR hides it and shows a non-empty
     * message; any other status changes nothing.
     */
    private fun observeState(state: ViewModelActionState<*>) {
        when(state.status) {
            LoadState.LOADING -> {
                requireView().findViewById<FrameLayout>(R.id.progressLayout).visibility = View.VISIBLE
            }
            LoadState.SUCCESS -> {
                requireView().findViewById<FrameLayout>(R.id.progressLayout).visibility = View.GONE
            }
            LoadState.ERROR -> {
                requireView().findViewById<FrameLayout>(R.id.progressLayout).visibility = View.GONE
                if (state.message.isNotEmpty()) {
                    Toast.makeText(mContext, state.message, Toast.LENGTH_LONG).show()
                }
            }
            else -> {

            }
        }
    }

    override fun observeViewModel() {
        // viewLifecycleOwner ties the observer to the view, so observeState's requireView calls
        // run only while a view exists, and a recreated view does not leave an old observer
        // active.
        viewModel?.registerResult?.observe(viewLifecycleOwner) {
            observeState(it)
        }
    }
}
