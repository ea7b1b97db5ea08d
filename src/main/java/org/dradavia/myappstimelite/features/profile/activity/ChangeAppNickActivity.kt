/*
 * Edits one app's nickname and published flag in a window sized to full width and content height
 * over a transparent background. onCreate reads the user, package, isMe flag and app name from the
 * intent. It registers both observers and only then asks the view model to load the current
 * settings, which fill the form. Save and remove both go through changeAppSettings, whose state
 * drives a blocking progress overlay, an analytics event and the activity result.
 */
package org.dradavia.myappstimelite.features.profile.activity

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputLayout
import app.core.LoadState
import app.core.ViewModelActionState
import app.core.analytics.AnalyticsEvent
import app.core.analytics.yandex.YandexTracker
import app.ui.profile.binding.AppTimeViewModel
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.model.AppTimeItem
import javax.inject.Inject

class ChangeAppNickActivity : AppCompatActivity() {

    lateinit var mViewModel: AppTimeViewModel
    @Inject
    lateinit var mYandexAnalyticsHelper: YandexTracker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_app_nick)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        MyAppsTimeApplication.component.injectChangeAppNickActivity(this)

        // Missing extras fall back to an empty string, or false for EXTRA_IS_ME, so loading still
        // starts with those values.
        val userId = intent.getStringExtra("EXTRA_USER_ID") ?: ""
        val packageName = intent.getStringExtra("EXTRA_PACKAGE_NAME") ?: ""
        val isMe = intent.getBooleanExtra("EXTRA_IS_ME", false)
        val appName = intent.getStringExtra("EXTRA_APP_NAME") ?: ""
        mViewModel = ViewModelProvider(this).get(AppTimeViewModel::class.java)
        mViewModel.appTimeResult.observe(this, ::onAppTimeResult)
        mViewModel.toggleResult.observe(this, ::onToggleResult)
        mViewModel.loadAppTime(userId, packageName, isMe, appName)

        // Cancelled is the default result; only a successful save or remove in onToggleResult
        // replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED)
        findViewById<FrameLayout>(R.id.closeLayout).setOnClickListener(::onCloseClick)
        findViewById<CardView>(R.id.saveButton).setOnClickListener { view -> onSaveClick(packageName, view) }
        findViewById<CardView>(R.id.removeLayout).setOnClickListener { view -> onRemoveClick(packageName, view) }
        findViewById<FrameLayout>(R.id.progressLayout).setOnClickListener(::onProgressClick) //Перехватываем, чтобы пользователь не мог выйти во время загрузочки
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun onAppTimeResult(result: ViewModelActionState<AppTimeItem?>) {
        when (result.status) {
            LoadState.SUCCESS -> {
                // With null data the title gets an empty app name, the nickname field is cleared
                // and the switch defaults to published.
                findViewById<TextView>(R.id.titleTextView).text = getString(R.string.name_this_app, result.data?.appName ?: "")
                findViewById<TextInputLayout>(R.id.nickEditText).editText?.setText(result.data?.nickName ?: "")
                findViewById<SwitchCompat>(R.id.publishedSwitch).isChecked = result.data?.published ?: true
            }
            LoadState.ERROR -> {
                finish()
            }
            else -> {
                //Игнорируем
            }
        }
    }

    private fun onToggleResult(result: ViewModelActionState<Any?>) {
        when (result.status) {
            LoadState.LOADING -> findViewById<FrameLayout>(R.id.progressLayout).visibility = View.VISIBLE
            LoadState.SUCCESS -> {
                // The logged text is read from the field at this point, untrimmed, so after remove
                // it is whatever the field still shows rather than the empty nickname that was
                // sent.
                val event = AnalyticsEvent("text_app_saved")
                event.params =
                    mapOf("text" to findViewById<TextInputLayout>(R.id.nickEditText).editText?.text.toString())
                mYandexAnalyticsHelper.track(event)
                setResult(Activity.RESULT_OK)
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

    private fun onSaveClick(packageName: String, view: View) {
        // The nickname is trimmed before the length check. So 205 characters that include 10
        // surrounding spaces pass as 195, while 201 non-space characters show the error and
        // nothing is sent.
        val newNick = findViewById<TextInputLayout>(R.id.nickEditText).editText?.text.toString().trim()
        if (newNick.length > 200) {
            findViewById<TextInputLayout>(R.id.nickEditText).error = getString(R.string.error_max_nick_length)
            return
        }
        findViewById<TextInputLayout>(R.id.nickEditText).error = null
        mViewModel.changeAppSettings(findViewById<SwitchCompat>(R.id.publishedSwitch).isChecked, packageName, newNick)
    }

    /**
     * Removal resets the nickname to an empty string and marks the app published, reusing the same
     * save path and its result handling.
     */
    private fun onRemoveClick(packageName: String, view: View) {
        mViewModel.changeAppSettings(true, packageName, "")
    }

    private fun onProgressClick(view: View) {
        //No-op
    }
}
