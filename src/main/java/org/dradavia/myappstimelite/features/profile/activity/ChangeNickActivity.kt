/*
 * Lets the user change their nickname in a dialog-style screen prefilled from EXTRA_USER_NAME.
 * Save checks the trimmed input locally, then calls changeProfile. The view model's state shows or
 * hides a click-blocking progress overlay. On success the trimmed nick goes back to the caller
 * under the same extra key, with RESULT_OK.
 */
package org.dradavia.myappstimelite.features.profile.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.ViewModelProvider
import app.core.LoadState
import app.core.UiUtils
import app.core.ViewModelActionState
import app.ui.profile.binding.ChangeProfileViewModel
import org.dradavia.myappstimelite.R

class ChangeNickActivity : AppCompatActivity() {

    lateinit var mViewModel: ChangeProfileViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_nick)

        val userName = intent.getStringExtra("EXTRA_USER_NAME") ?: ""
        findViewById<AppCompatEditText>(R.id.nickEditText).setText(userName)

        mViewModel = ViewModelProvider(this).get(ChangeProfileViewModel::class.java)
        mViewModel.changeResult.observe(this, ::onChangeResult)

        // Close, cancel and back therefore report RESULT_CANCELED; only a successful change
        // overrides it.
        setResult(Activity.RESULT_CANCELED)

        findViewById<FrameLayout>(R.id.closeLayout).setOnClickListener(::onCloseClick)
        findViewById<FrameLayout>(R.id.cancelLayout).setOnClickListener(::onCancelClick)
        findViewById<Button>(R.id.saveButton).setOnClickListener(::onSaveClick)

        findViewById<FrameLayout>(R.id.progressLayout).setOnClickListener(::onProgressClick) //Перехватываем, чтобы пользователь не мог выйти во время загрузочки
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun onChangeResult(result: ViewModelActionState<*>) {
        when (result.status) {
            LoadState.LOADING -> findViewById<FrameLayout>(R.id.progressLayout).visibility = View.VISIBLE
            LoadState.SUCCESS -> {
                val intent = Intent()
                // The returned name is read from the field again rather than taken from the value
                // passed to changeProfile.
                intent.putExtra("EXTRA_USER_NAME", findViewById<AppCompatEditText>(R.id.nickEditText).text.toString().trim())
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            LoadState.ERROR -> {
                findViewById<FrameLayout>(R.id.progressLayout).visibility = View.GONE
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
            }
            else -> {
                //Игнорируем
            }
        }
    }

    private fun onCloseClick(view: View) {
        finish()
    }

    private fun onCancelClick(view: View) {
        finish()
    }

    /**
     * Checks run in the order empty, space, length, each stopping at its first failure: "  bob  "
     * trims to "bob" and passes, "bob smith" fails on the space, and a 17-character nick fails on
     * size. Because trimming removes outer spaces, the space check only catches inner ones.
     */
    private fun onSaveClick(view: View) {
        val nick = findViewById<AppCompatEditText>(R.id.nickEditText).text.toString().trim()
        if (nick.isEmpty()) {
            Toast.makeText(this, R.string.nick_error_empty_field, Toast.LENGTH_SHORT).show()
            return
        }
        if (nick.contains(" ")) {
            Toast.makeText(this, R.string.nick_error_incorrect_symbols, Toast.LENGTH_SHORT).show()
            return
        }
        if (nick.length > 16) {
            Toast.makeText(this, R.string.nick_error_size, Toast.LENGTH_SHORT).show()
            return
        }
        // The keyboard is hidden only once the input has passed every check, just before the
        // request starts.
        UiUtils.hideKeyboard(this, findViewById<AppCompatEditText>(R.id.nickEditText))
        mViewModel.changeProfile(nick)
    }

    private fun onProgressClick(view: View) {
        //No-op
    }
}
