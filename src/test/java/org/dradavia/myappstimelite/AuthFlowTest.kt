/*
 * Drives AuthActivity through sign-up, login, Google sign-in, the nickname screen and a profile
 * deep link, against the server from TestSupport. Progress is read from the top entry of
 * AuthViewModel's pageStack. The comments below and in the tests use page 2 for the nickname step,
 * 3 for signed in and 6 for a linked user's page. Local checks are verified through toasts and by
 * finding no new user or token; server refusals are verified through the server's own message. The
 * helpers click through the current fragment in android.R.id.content, so they always act on
 * whatever page is showing.
 */
package org.dradavia.myappstimelite

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.URLSpan
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.login.ui.LoginFragment
import app.ui.profile.binding.AuthViewModel
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.dradavia.myappstimelite.features.profile.activity.AuthActivity
import org.dradavia.myappstimelite.features.profile.activity.ChangeNickActivity
import org.dradavia.myappstimelite.features.profile.activity.DeepLinkActivity
import org.dradavia.myappstimelite.features.profile.fragment.RegisterFragment
import org.dradavia.myappstimelite.features.profile.fragment.SubscriptionsFragment
import org.junit.Assert.assertEquals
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
class AuthFlowTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own server from this
     * initializer.
     */
    private val server: StubServer = TestSupport.server()
    private val prefs get() = TestSupport.app.preferences

    init {
        // Runs in every new instance, after the server field has been set up.
        TestSupport.resetViewModelFactory()
    }

    /**
     * The main looper is drained after setup so the first page's fragment is attached before it is
     * used.
     */
    private fun startAuth(): AuthActivity =
        Robolectric.buildActivity(AuthActivity::class.java).setup().get().also { TestSupport.idle() }

    /**
     * Null once the form has been dropped after a successful sign-in.
     */
    private val AuthActivity.page: Fragment? get() = supportFragmentManager.findFragmentById(android.R.id.content)
    /**
     * ViewModelProvider returns the activity's existing AuthViewModel, the same instance its
     * fragments update.
     */
    private val AuthActivity.viewModel get() = ViewModelProvider(this)[AuthViewModel::class.java]

    /**
     * Types into both fields, clicks the given button and then idles, so local validation has run
     * before the caller asserts anything.
     */
    private fun Fragment.fill(mail: String, password: String, button: Int) {
        requireView().findViewById<EditText>(R.id.loginEditText).setText(mail)
        requireView().findViewById<EditText>(R.id.passwordEditText).setText(password)
        requireView().findViewById<View>(button).performClick()
        TestSupport.idle()
    }

    /** The login page's registration area and the sign-up page's login link switch pages. */
    private fun AuthActivity.openLogin(): Fragment = open(R.id.loginLayout).also { assertTrue(it is LoginFragment) }
    private fun AuthActivity.openRegister(): Fragment = open(R.id.registrationLayout).also { assertTrue(it is RegisterFragment) }
    /**
     * The page is read again after the click because the click replaces the fragment.
     */
    private fun AuthActivity.open(link: Int): Fragment {
        page!!.requireView().findViewById<View>(link).performClick()
        TestSupport.idle()
        return page!!
    }

    /** Page 2 launches the nickname screen; page 3 reports the user signed in and drops the form. */
    private fun AuthActivity.waitForPage(page: Int) = TestSupport.waitFor {
        viewModel.pageStack.value?.lastOrNull()?.page == page
    }

    /**
     * nextStartedActivityForResult takes the entry off the queue, so a second call will not see
     * the same launch again.
     */
    private fun AuthActivity.nickScreenStarted(): Intent? =
        shadowOf(this).nextStartedActivityForResult?.intent?.takeIf { it.component?.className == ChangeNickActivity::class.java.name }

    /** Answers the Google sign-in screen the fragment opened, as Play services would. */
    private fun AuthActivity.answerGoogle(idToken: String?) {
        // Clicking the Google area starts the sign-in screen for a result; the account built below
        // is then delivered as that screen's answer.
        page!!.requireView().findViewById<View>(R.id.googleLayout).performClick()
        val started = shadowOf(this).nextStartedActivityForResult
        val account = GoogleSignInAccount.zaa("sub-1", idToken, "gina@example.com", "Gina", null, null, null, 0L, "obf", emptySet())
        // The result goes back with RESULT_OK and the account in the result intent, with idToken
        // possibly null.
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        TestSupport.idle()
    }

    /**
     * Builds a three-part token: a header with alg "none", a payload holding the email and sub
     * claims, each base64url-encoded without padding or line breaks, and the literal "sig".
     */
    private fun jwt(email: String, sub: String): String {
        fun part(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return part("{\"alg\":\"none\"}") + "." + part("{\"email\":\"$email\",\"sub\":\"$sub\"}") + ".sig"
    }

    @Test
    fun registersLogsInAndSignsInWithGoogle() {
        // Without a token the login page opens; on sign-up bad input is refused before anything is sent.
        val signUp = startAuth()
        assertTrue(signUp.page is LoginFragment)
        val register = signUp.openRegister()
        // An address without "@" is refused with the invalid-email toast.
        register.fill("ann.example.com", "Abcdef12", R.id.registerButton)
        assertEquals(signUp.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast())
        // An all-lowercase password is refused as weak; the next line confirms nothing reached the
        // server.
        register.fill("ann@example.com", "abcdef12", R.id.registerButton)
        assertEquals(signUp.getString(R.string.error_weak_password), ShadowToast.getTextOfLatestToast())
        assertNull(server.userIdByMail("ann@example.com"))

        register.fill("ann@example.com", "Abcdef12", R.id.registerButton)
        // A valid sign-up creates the user and saves a token. A new account has no display name,
        // so the flow stops at page 2.
        signUp.waitForPage(2)
        assertTrue(server.userIdByMail("ann@example.com") != null)
        assertTrue(prefs.token.isNotEmpty())
        assertTrue(signUp.nickScreenStarted() != null)

        // Login: a wrong password shows the server's text; the right one routes by display name.
        prefs.token = ""
        server.addUser("bob@example.com", "Bobpass12", "Bob")
        val signIn = startAuth()
        val login = signIn.page!!
        login.fill("bob@example.com", "Wrongpass1", R.id.loginButton)
        // A wrong password reaches the server, and its message is shown as the toast.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Wrong email or password" }
        // The progress view is hidden again, and no token was stored.
        assertEquals(View.GONE, login.requireView().findViewById<View>(R.id.progressLayout).visibility)
        assertEquals("", prefs.token)
        login.fill("bob@example.com", "Bobpass12", R.id.loginButton)
        // The account has a display name, so login goes straight to page 3: the activity sets
        // RESULT_OK and removes its form.
        signIn.waitForPage(3)
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).resultCode)
        assertNull(signIn.page)

        // Google: an account with an ID token signs in (a new account has no name yet: page 2),
        // one without a token shows the error toast.
        prefs.token = ""
        val google = startAuth()
        google.answerGoogle(null)
        // An account without an ID token gives the generic error toast and no token.
        assertEquals(google.getString(R.string.error_something_went_wrong), ShadowToast.getTextOfLatestToast())
        assertEquals("", prefs.token)
        google.answerGoogle(jwt("gina@example.com", "sub-1"))
        google.waitForPage(2)
        assertTrue(prefs.token.isNotEmpty())
        // Signing in with a token for an unknown email creates that user on the server.
        assertTrue(server.userIdByMail("gina@example.com") != null)
        assertTrue(google.nickScreenStarted() != null)

        // A stored token whose profile can't be fetched leaves the login page up.
        server.stop()
        val offline = startAuth()
        TestSupport.waitFor { offline.page is LoginFragment }
    }

    @Test
    fun routesThroughTheNickPageAndToALinkedProfile() {
        // Login without a display name opens the nick screen (page 2); a saved nick gives page 3.
        server.addUser("cid@example.com", "Cidpass12", null)
        val bobId = server.addUser("bob@example.com", "Bobpass12", "Bob")
        val auth = startAuth()
        auth.openRegister()
        // Going to sign-up and back checks that the login link returns to a LoginFragment.
        auth.openLogin().fill("cid@example.com", "Cidpass12", R.id.loginButton)
        auth.waitForPage(2)
        val nickIntent = auth.nickScreenStarted()!!
        val nick = Robolectric.buildActivity(ChangeNickActivity::class.java, nickIntent).setup().get()
        nick.findViewById<EditText>(R.id.nickEditText).setText("Cid")
        nick.findViewById<View>(R.id.saveButton).performClick()
        TestSupport.waitFor { nick.isFinishing }
        // The nickname screen's result code and intent are handed back to AuthActivity, just as
        // the system would deliver them.
        shadowOf(auth).receiveResult(nickIntent, shadowOf(nick).resultCode, shadowOf(nick).resultIntent)
        auth.waitForPage(3)
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)

        // A profile link opened before signing in pushes that user's page (6) on top of page 3.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://deeplink.example/profile/Bob"))
        // The link activity is only started; its effect appears in the next AuthActivity that is
        // created.
        Robolectric.buildActivity(DeepLinkActivity::class.java, link).setup()
        val linked = startAuth()
        TestSupport.waitFor { linked.page is SubscriptionsFragment }
        // The stack holds the signed-in page 3 with the linked user's page 6 on top.
        assertEquals(listOf(3, 6), linked.viewModel.pageStack.value!!.map { it.page })
        // The page's arguments carry the linked user's server id.
        assertEquals(bobId, linked.page!!.requireArguments().getString("ARGS_USER_ID"))
    }

    @Test
    fun refusesBadInputAndShowsTheServersText() {
        server.addUser("ann@example.com", "Annpass12", "Ann")
        val auth = startAuth()
        val register = auth.openRegister()
        // The terms and privacy links sit on their words.
        val terms = register.requireView().findViewById<TextView>(R.id.privacyPolicyTextView).text as Spanned
        // Each URL span must cover exactly its label, and the spans are listed in text order.
        assertEquals(
            listOf("Terms of use" to "https://app.example/terms_of_use.html", "Privacy policy" to "https://app.example/privacy_policy.html"),
            terms.getSpans(0, terms.length, URLSpan::class.java)
                .map { terms.substring(terms.getSpanStart(it), terms.getSpanEnd(it)) to it.url })
        register.fill("ann@example.com", "Annpass12", R.id.registerButton)
        // A duplicate sign-up reaches the server, and its message is shown; no token is saved.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "This email is already registered" }
        assertEquals("", prefs.token)

        val login = auth.openLogin()
        // Each row must be refused locally with the given message. The rows are an email without a
        // domain suffix and passwords of 7 and 21 characters. The rest lack an uppercase letter, a
        // lowercase letter or a digit, or contain "!".
        for ((mail, password, error) in listOf(
            Triple("ann@example", "Annpass12", R.string.error_invalid_user_login),
            Triple("ann@example.com", "Annpas1", R.string.error_invalid_user_password),
            Triple("ann@example.com", "Annpass12" + "x".repeat(12), R.string.error_invalid_user_password),
            Triple("ann@example.com", "annpass12", R.string.error_invalid_user_password),
            Triple("ann@example.com", "ANNPASS12", R.string.error_invalid_user_password),
            Triple("ann@example.com", "Annpassword", R.string.error_invalid_user_password),
            Triple("ann@example.com", "Annpass1!", R.string.error_invalid_user_password),
        )) {
            ShadowToast.reset()
            login.fill(mail, password, R.id.loginButton)
            // The password is the assertion message, so a failing row can be identified.
            assertEquals(password, auth.getString(error), ShadowToast.getTextOfLatestToast())
        }
        // No attempt produced a login result, so none of them went past the local checks.
        assertNull(auth.viewModel.loginResult.value)
        // 8 and 20 characters are accepted and sent.
        for (password in listOf("Annpass1", "Annpass1" + "x".repeat(12))) {
            ShadowToast.reset()
            login.fill("ann@example.com", password, R.id.loginButton)
            TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Wrong email or password" }
        }
    }
}
