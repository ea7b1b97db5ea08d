/*
 * Base screen for fragments that offer Google sign-in. onCreateView obtains the AuthViewModel
 * scoped to the host activity, builds a Google sign-in client requesting an ID token and email,
 * registers the activity result launcher, and then calls the subclass's observeViewModel.
 * launchSignIn starts the sign-in intent through that launcher. handleSignInResult passes a
 * returned ID token to the view model or shows an error toast.
 */
package app.login.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import app.ui.base.BaseScreenFragment
import app.ui.profile.binding.AuthViewModel
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import org.dradavia.myappstimelite.R

abstract class BaseGoogleSignInFragment : BaseScreenFragment() {

    private lateinit var signInLauncher: ActivityResultLauncher<Intent>
    /**
     * Stays null when the fragment has no activity in onCreateView, in which case launchSignIn
     * does nothing.
     */
    private var signInClient: GoogleSignInClient? = null
    var viewModel: AuthViewModel? = null

    protected abstract fun observeViewModel()

    fun launchSignIn() {
        signInClient?.signInIntent?.let {
            signInLauncher.launch(it)
        }
    }

    private fun handleSignInResult(result: ActivityResult) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which lands in
            // the catch below.
            val account = task.getResult(ApiException::class.java)
            if (account.idToken != null) {
                // The second argument is true only when the subclass is LoginFragment.
                viewModel?.authenticateToken(account.idToken!!, this is LoginFragment)
            } else {
                Toast.makeText(
                    mContext,
                    R.string.error_something_went_wrong,
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: ApiException) {
            e.printStackTrace()
            Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view model is scoped to the activity, so fragments in the same activity share one
        // AuthViewModel.
        activity?.let { hostActivity ->
            viewModel =
                ViewModelProvider(hostActivity)[AuthViewModel::class.java]

            val gsoBuilder = GoogleSignInOptions.Builder()
            gsoBuilder.requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            gsoBuilder.requestEmail()
            val gso = gsoBuilder.build()
            signInClient = GoogleSignIn.getClient(hostActivity, gso)
        }

        // Registration is done here, before the fragment is started, since registering for an
        // activity result after that throws.
        signInLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            handleSignInResult(it)
        }
        // Called after viewModel is assigned so subclasses can observe it here.
        observeViewModel()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

}
