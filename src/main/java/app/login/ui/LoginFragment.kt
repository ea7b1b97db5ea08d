/*
 * Login screen that checks email and password input and hands the sign-in work to the shared
 * AuthViewModel. onCreate injects dependencies such as analyticsHelper before onViewCreated tracks
 * the show event and wires the click handlers. A login click validates both fields, hides the
 * keyboard and calls viewModel.login; the Google option goes through launchSignIn from the base
 * class. Updates from loginResult drive the progress overlay and error toasts.
 */
package app.login.ui

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import app.core.LoadState
import app.core.UiUtils
import app.core.ViewModelActionState
import app.core.analytics.AnalyticsEvent
import app.core.analytics.yandex.YandexTracker
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication

class LoginFragment : BaseGoogleSignInFragment() {

    lateinit var analyticsHelper: YandexTracker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onViewCreated, which uses the lateinit analyticsHelper and would throw
        // if it were not set.
        MyAppsTimeApplication.component.injectLoginFragment(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        analyticsHelper.track(AnalyticsEvent("login_show"))

        requireView().findViewById<CardView>(R.id.loginButton).apply {
            setOnClickListener { onLoginButtonClick(it) }
        }
        requireView().findViewById<FrameLayout>(R.id.registrationLayout).apply {
            setOnClickListener { onRegistrationClick(it) }
        }
        requireView().findViewById<ConstraintLayout>(R.id.googleLayout).apply {
            setOnClickListener { onGoogleLoginClick(it) }
        }
        requireView().findViewById<FrameLayout>(R.id.progressLayout).apply {
            // Setting a listener makes the overlay clickable, so while it is visible it takes taps
            // meant for the views under it.
            setOnClickListener { onProgressLayoutClick(it) }
        }
    }

    private fun onProgressLayoutClick(view: View) {}

    private fun onRegistrationClick(view: View) {
        // Registration is only started through the view model; no input is checked.
        viewModel?.showWelcome()
    }

    private fun onLoginButtonClick(view: View) {
        analyticsHelper.track(AnalyticsEvent("login_button"))

        val userLogin = requireView().findViewById<AppCompatEditText>(R.id.loginEditText).text.toString()
        // An invalid email stops here and the password is not read.
        if (!UiUtils.isValidEmail(userLogin)) {
            Toast.makeText(
                mContext,
                R.string.error_invalid_user_login,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val userPassword = requireView().findViewById<AppCompatEditText>(R.id.passwordEditText).text.toString()
        // 8 to 20 letters or digits, with at least one lowercase letter, one uppercase letter and one digit
        val pattern = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[a-zA-Z\\d]{8,20}$"
        val regex = pattern.toRegex()
        val isValidPass = regex.find(userPassword) != null
        if (!isValidPass) {
            Toast.makeText(
                mContext,
                R.string.error_invalid_user_password,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Both fields are handled, since either may hold focus when the button is tapped.
        UiUtils.hideKeyboard(mContext, this.view?.findViewById<View>(R.id.loginEditText))
        UiUtils.hideKeyboard(mContext, this.view?.findViewById<View>(R.id.passwordEditText))

        viewModel?.login(userLogin, userPassword)
    }

    private fun onGoogleLoginClick(view: View) {
        analyticsHelper.track(AnalyticsEvent("login_continue_with_google"))
        launchSignIn()
    }

    private fun handleLoadingState(state: ViewModelActionState<*>?) {
        // A null state has a null status and falls to the else branch, leaving the overlay
        // unchanged.
        when (state?.status) {
            LoadState.LOADING -> {
                requireView().findViewById<FrameLayout>(R.id.progressLayout).visibility = View.VISIBLE
            }
            LoadState.SUCCESS -> {
                requireView().findViewById<FrameLayout>(R.id.progressLayout).visibility = View.GONE
            }
            LoadState.ERROR -> {
                requireView().findViewById<FrameLayout>(R.id.progressLayout).visibility = View.GONE
                // An error with an empty message only hides the overlay and shows no toast.
                if (state!!.message.isNotEmpty()) {
                    Toast.makeText(mContext, state.message, Toast.LENGTH_LONG).show()
                }
            }
            else -> {}
        }
    }

    override fun observeViewModel() {
        // Tied to the view lifecycle, so updates stop when the view is destroyed and observers are
        // not stacked across view recreations.
        viewModel?.loginResult?.observe(viewLifecycleOwner) {
            handleLoadingState(it)
        }
    }

    override fun getLayoutId() = R.layout.fragment_login
}
