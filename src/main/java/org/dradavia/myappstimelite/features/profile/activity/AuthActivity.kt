/*
 * Each change to the page stack shows its top page: as a fragment in the content area, as an
 * activity launched for a display name, or by closing the form. The display name activity's result
 * returns to the view model through checkProfile. Page numbers without a branch, such as 4 or 5,
 * leave the screen unchanged.
 */
package org.dradavia.myappstimelite.features.profile.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.login.ui.LoginFragment
import app.ui.profile.binding.AuthViewModel
import org.dradavia.myappstimelite.features.profile.fragment.RegisterFragment
import org.dradavia.myappstimelite.features.profile.fragment.SubscriptionsFragment
import org.dradavia.myappstimelite.model.PageState

/**
 * Hosts the sign-in flow: shows the page on top of AuthViewModel's page stack.
 */
class AuthActivity : AppCompatActivity() {

    private lateinit var viewModel: AuthViewModel

    // A display name saved on page 2 sends the flow on to page 3.
    private val nickLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) viewModel.checkProfile()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[AuthViewModel::class.java]
        // last() throws on an empty list, so every posted stack must hold at least one page.
        viewModel.pageStack.observe(this) { pages -> showPage(pages.last()) }
    }

    private fun showPage(page: PageState) {
        when (page.page) {
            0 -> showFragment(RegisterFragment())
            1 -> showFragment(LoginFragment())
            2 -> nickLauncher.launch(Intent(this, ChangeNickActivity::class.java))
            3 -> {
                // Signed in: the form goes away; a profile link may still push page 6.
                setResult(Activity.RESULT_OK)
                supportFragmentManager.findFragmentById(android.R.id.content)?.let {
                    supportFragmentManager.beginTransaction().remove(it).commit()
                }
            }
            6 -> showFragment(SubscriptionsFragment().apply {
                // The user id is the page's first argument, or null when the page has none;
                // ARGS_TYPE is fixed at 1.
                arguments = bundleOf("ARGS_USER_ID" to page.args?.firstOrNull(), "ARGS_TYPE" to 1)
            })
        }
    }

    private fun showFragment(fragment: Fragment) {
        // Nothing is added to the back stack, so Back does not return to an earlier page.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
    }
}
