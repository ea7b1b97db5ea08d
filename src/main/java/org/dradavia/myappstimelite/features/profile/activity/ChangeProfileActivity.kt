/*
 * Lets the user change their display name, about text and avatar, and hands the edits back to the
 * calling screen as an activity result. onCreate starts the profile load and observes three
 * streams: the profile load fills the fields and records their starting values, the avatar upload
 * shows the uploaded image, and the save result finishes the screen with extras. Picking an avatar
 * goes through a storage permission request, the gallery picker, a size check and then an upload
 * through viewModel. avatarPath is the state shared between these paths: back navigation and a
 * successful save both report it, and the upload error branch clears it.
 */
package org.dradavia.myappstimelite.features.profile.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputLayout
import javax.inject.Inject
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.model.ProfileItem
import app.ui.profile.binding.ChangeProfileViewModel
import app.ui.profile.binding.ProfileViewModel
import app.core.LoadState
import app.core.UriUtils
import app.core.ViewModelActionState
import app.core.analytics.AnalyticsEvent
import app.core.analytics.yandex.YandexTracker

class ChangeProfileActivity : AppCompatActivity() {

    /**
     * Loads the profile, uploads the avatar and receives the user id. Both models are nullable
     * because they are only obtained in onCreate.
     */
    var viewModel: ProfileViewModel? = null
    /**
     * Sends the changed name and about text; its changeResult stream drives handleSaveState.
     */
    var editViewModel: ChangeProfileViewModel? = null

    @Inject
    lateinit var mYandexAnalyticsHelper: YandexTracker

    /**
     * Values as loaded, which onSaveClick compares against the current text to decide what to
     * send. If the profile never loads they stay empty, so any non-empty text counts as changed.
     */
    var initialDisplayName = ""
    var initialAbout = ""

    /**
     * Assigned in onCreate, because result launchers have to be registered before the activity is
     * started.
     */
    lateinit var mChoiceImageResultLauncher: ActivityResultLauncher<Intent>
    lateinit var mPermissionsResultLauncher: ActivityResultLauncher<String>

    /**
     * Empty means no avatar was picked on this screen. It is set once an upload starts, cleared if
     * the upload fails, and both back navigation and a successful save return it.
     */
    var avatarPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to come first so that mYandexAnalyticsHelper is set before onSaveClick can
        // use it.
        MyAppsTimeApplication.component.injectChangeProfileActivity(this)
        setContentView(org.dradavia.myappstimelite.R.layout.activity_change_profile)
        setupWindow()
        setSupportActionBar(findViewById(org.dradavia.myappstimelite.R.id.toolbar))
        findViewById<Toolbar>(org.dradavia.myappstimelite.R.id.toolbar).setNavigationOnClickListener(
            this::onNavigationClick
        )
        // Scoped to this activity, so the same instances are returned after a configuration
        // change.
        viewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)
        editViewModel = ViewModelProvider(this).get(ChangeProfileViewModel::class.java)
        mChoiceImageResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                handleImagePicked(this, result)
            }
        mPermissionsResultLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                handlePermissionResult(this, granted)
            }

        findViewById<CardView>(org.dradavia.myappstimelite.R.id.changePhotoLayout).setOnClickListener(
            this::onChangePhotoClick
        )
        // Shown before the load request so the spinner is visible until the first profile state
        // arrives.
        findViewById<MaterialProgressBar>(org.dradavia.myappstimelite.R.id.progress_bar).visibility = View.VISIBLE
        viewModel?.loadProfile()
        // LiveData hands a new observer its latest value, so states posted before observe() runs
        // are still delivered.
        viewModel?.imageLiveData?.observe(
            this, Observer { state -> handleAvatarUploadState(this, state) })
        viewModel?.profileLiveData?.observe(
            this, Observer { state -> handleProfileLoadState(this, state) })
        findViewById<CardView>(org.dradavia.myappstimelite.R.id.saveChangesLayout).setOnClickListener(this::onSaveClick)
        editViewModel?.changeResult?.observe(this, Observer { state -> handleSaveState(this, state) })
    }

    /**
     * Lets the window draw behind a transparent status bar, so the action bar background drawable
     * set as the window background shows there too.
     */
    fun setupWindow() {
        val window = window
        val background = resources.getDrawable(org.dradavia.myappstimelite.R.drawable.action_bar_background)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.statusBarColor = resources.getColor(android.R.color.transparent);
        window.setBackgroundDrawable(background);
    }

    /**
     * Back reports only the avatar, as the "avatar" extra with RESULT_OK; name and about edits are
     * not returned on this path. With an empty avatarPath the result is RESULT_CANCELED.
     */
    private fun onNavigationClick(view: View) {
        if (avatarPath.isNotBlank()) {
            Intent().let {
                it.putExtra("avatar", avatarPath)
                setResult(Activity.RESULT_OK, it)
            }
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    /**
     * A null state falls through to the empty else branch. On SUCCESS, state.data is handed to
     * Glide as the image to show.
     */
    private fun handleAvatarUploadState(activity: ChangeProfileActivity, state: ViewModelActionState<*>?) {
        when (state?.status) {
            LoadState.LOADING -> {
                activity.findViewById<MaterialProgressBar>(org.dradavia.myappstimelite.R.id.progress_bar).visibility = View.VISIBLE
            }
            LoadState.SUCCESS -> {
                // Binds the uploaded avatar; the name and about being edited stay as they are.
                Glide.with(activity).load(state.data).placeholder(org.dradavia.myappstimelite.R.drawable.placeholder)
                    .into(activity.findViewById<AppCompatImageView>(org.dradavia.myappstimelite.R.id.avatarImageView))
                activity.findViewById<MaterialProgressBar>(org.dradavia.myappstimelite.R.id.progress_bar).visibility = View.GONE
            }
            LoadState.ERROR -> {
                activity.findViewById<MaterialProgressBar>(org.dradavia.myappstimelite.R.id.progress_bar).visibility = View.GONE
                // The avatar was not uploaded, so it is not reported to the caller.
                activity.avatarPath = ""
                state.let {
                    // The toast is shown only when the message is non-empty.
                    if (it.message.isNotEmpty()) {
                        Toast.makeText(activity, it.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * The save button stays disabled while loading, so onSaveClick cannot compare against starting
     * values that are not filled in yet. It is enabled again after either SUCCESS or ERROR.
     */
    private fun handleProfileLoadState(activity: ChangeProfileActivity, state: ViewModelActionState<*>?) {
        when (state?.status) {
            LoadState.LOADING -> {
                activity.findViewById<MaterialProgressBar>(org.dradavia.myappstimelite.R.id.progress_bar).visibility = View.VISIBLE
                activity.findViewById<CardView>(org.dradavia.myappstimelite.R.id.saveChangesLayout).isEnabled = false
            }
            LoadState.SUCCESS -> {
                // A null or missing data value makes bindProfile do nothing.
                activity.bindProfile(state.data as ProfileItem?)
                activity.findViewById<MaterialProgressBar>(org.dradavia.myappstimelite.R.id.progress_bar).visibility = View.GONE
                activity.findViewById<MaterialProgressBar>(org.dradavia.myappstimelite.R.id.progress_bar).background = null
                activity.findViewById<CardView>(org.dradavia.myappstimelite.R.id.saveChangesLayout).isEnabled = true
            }
            LoadState.ERROR -> {
                activity.findViewById<CardView>(org.dradavia.myappstimelite.R.id.saveChangesLayout).isEnabled = true
                activity.findViewById<MaterialProgressBar>(org.dradavia.myappstimelite.R.id.progress_bar).visibility = View.GONE
                state.let {
                    if (it.message.isNotEmpty()) {
                        Toast.makeText(activity, it.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * With a null profile, the fields and starting values keep what they had. A null avatar shows
     * the placeholder directly, and Glide also falls back to the placeholder if loading fails. The
     * user id goes to viewModel, or an empty string if it is missing.
     */
    fun bindProfile(profile: ProfileItem?) {
        profile?.let { item ->
            if (item.avatar != null) {
                Glide.with(this)
                    .load(item.avatar)
                    .placeholder(org.dradavia.myappstimelite.R.drawable.placeholder)
                    .error(org.dradavia.myappstimelite.R.drawable.placeholder)
                    .into(findViewById<AppCompatImageView>(org.dradavia.myappstimelite.R.id.avatarImageView))
            } else {
                findViewById<AppCompatImageView>(org.dradavia.myappstimelite.R.id.avatarImageView)
                    .setImageResource(org.dradavia.myappstimelite.R.drawable.placeholder)
            }

            // Null is stored as "" so that an empty field matches. For example, a null about text
            // shows as "" after setText(null), which equals initialAbout, so it is not sent as
            // changed.
            initialDisplayName = item.displayName ?: ""
            initialAbout = item.about ?: ""

            findViewById<TextInputLayout>(org.dradavia.myappstimelite.R.id.nickname_input).editText?.setText(item.displayName)
            findViewById<EditText>(org.dradavia.myappstimelite.R.id.aboutInput).setText(item.about)

            viewModel?.setUserId(item.userId ?: "")
        }
    }

    /**
     * Without the permission, the request result callback opens the picker instead of this method.
     */
    private fun onChangePhotoClick(view: View) {
        if (hasStoragePermission()) {
            launchImagePicker()
        } else {
            mPermissionsResultLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * Acts only on RESULT_OK with a data Uri. A cancelled picker leaves avatarPath as it was.
     */
    private fun handleImagePicked(activity: ChangeProfileActivity, result: ActivityResult): Unit {
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.let { it ->
                it.data?.let { uri ->
                    val fileMetaData = UriUtils.getFileMetaData(activity, uri)
                    // The limit is 8 × 1024 × 1024 = 8,388,608 bytes. A 9,000,000-byte image shows
                    // the error, and return@let leaves only the inner let, so no upload starts and
                    // avatarPath is unchanged.
                    if (fileMetaData.fileLength > 8 * 1024 * 1024) { //8MB
                        Toast.makeText(
                            activity,
                            org.dradavia.myappstimelite.R.string.max_file_size_error,
                            Toast.LENGTH_LONG
                        ).show()
                        return@let
                    }
                    if (fileMetaData == null) {
                        Toast.makeText(
                            activity,
                            org.dradavia.myappstimelite.R.string.no_any_file_error,
                            Toast.LENGTH_LONG
                        ).show()
                        return@let
                    }
                    // Set before the upload starts, so leaving the screen while the upload is
                    // still running returns this path. It is cleared again if the upload reports
                    // ERROR.
                    activity.avatarPath = UriUtils.getRealPathFromURI(activity, uri)
                    viewModel?.uploadImage(avatarPath, fileMetaData.mimeType)
                    findViewById<MaterialProgressBar>(org.dradavia.myappstimelite.R.id.progress_bar).visibility = View.VISIBLE
                }
            }
        }
    }

    fun launchImagePicker() {
        // Asks for an image from external media storage; the chosen item's Uri comes back in the
        // result Intent's data.
        val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        mChoiceImageResultLauncher.launch(i)
    }

    fun hasStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) ==
                PackageManager.PERMISSION_GRANTED
    }

    // The picker is opened whatever the permission result is.
    private fun handlePermissionResult(activity: ChangeProfileActivity, granted: Boolean?) {
        activity.launchImagePicker()
    }

    /**
     * The analytics event is tracked on every press, before any check. A field is sent only if its
     * text differs from its starting value, otherwise it is passed as null. For example, starting
     * "Ann" with text "Ann" gives null, while starting "" with "hi" gives "hi". The comparison is
     * not trimmed, so "Ann " counts as changed.
     */
    private fun onSaveClick(view: View) {
        mYandexAnalyticsHelper.track(AnalyticsEvent("save_profile_info"))

        var displayNameChanged: String? = null
        if (findViewById<TextInputLayout>(org.dradavia.myappstimelite.R.id.nickname_input).editText?.text.toString() !=
            initialDisplayName
        ) {
            displayNameChanged = findViewById<TextInputLayout>(org.dradavia.myappstimelite.R.id.nickname_input).editText?.text.toString()
        }

        var aboutChanged: String? = null
        if (findViewById<EditText>(org.dradavia.myappstimelite.R.id.aboutInput).text.toString() != initialAbout) {
            aboutChanged = findViewById<EditText>(org.dradavia.myappstimelite.R.id.aboutInput).text.toString()
        }

        // Nothing is sent when neither field changed and no avatar was picked. If only the avatar
        // changed, changeProfile(null, null) still runs, so the SUCCESS path returns the avatar.
        if (displayNameChanged == null && aboutChanged == null && avatarPath.isBlank()) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        } else {
            editViewModel?.changeProfile(displayNameChanged, aboutChanged)
        }
    }

    /**
     * On SUCCESS, both trimmed texts are returned, changed or not, together with avatarPath, which
     * may be empty.
     */
    private fun handleSaveState(activity: ChangeProfileActivity, state: ViewModelActionState<*>) {
        when (state.status) {
            LoadState.LOADING -> {
                activity.findViewById<MaterialProgressBar>(org.dradavia.myappstimelite.R.id.progress_bar).visibility = View.VISIBLE
            }
            LoadState.SUCCESS -> {
                activity.findViewById<MaterialProgressBar>(org.dradavia.myappstimelite.R.id.progress_bar).visibility = View.GONE
                Intent().let {
                    it.putExtra(
                        "user_name",
                        findViewById<TextInputLayout>(org.dradavia.myappstimelite.R.id.nickname_input).editText?.text.toString().trim()
                    )
                    it.putExtra("about", findViewById<EditText>(org.dradavia.myappstimelite.R.id.aboutInput).text.toString().trim())
                    it.putExtra("avatar", activity.avatarPath)
                    setResult(Activity.RESULT_OK, it)
                }
                finish()
            }
            LoadState.ERROR -> {
                activity.findViewById<MaterialProgressBar>(org.dradavia.myappstimelite.R.id.progress_bar).visibility = View.GONE
                state.let {
                    Toast.makeText(activity, it.message, Toast.LENGTH_LONG).show()
                }
            }
            else -> {}
        }
    }

}
