/*
 * Loads a profile and then that profile's app usage times, and also handles avatar upload and
 * push-token registration. Each result is published as a loading, success or error state on one of
 * three LiveData fields. loadProfile is the entry point: it marks the profile as loading, may
 * request a push token and schedule statistics sending, then fetches the profile; once it
 * succeeds, userId becomes readable and fetchAppTimes can run, and its list passes through
 * addPromotedApp before being published. A successful uploadImage hands the returned URL to
 * updateAvatar, which saves it to the profile. Every RxJava subscription is added to the inherited
 * disposables.
 */
package app.ui.profile.binding

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import app.viewmodel.BaseViewModel
import app.data.repository.AppTimeRepository
import app.data.repository.ProfileRepository
import app.core.CustomAdsManager
import app.core.LoadState
import app.core.SendStatScheduler
import app.core.UiUtils
import app.core.ViewModelActionState
import app.core.api.UserRepository
import javax.inject.Inject
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.model.AppTimeItem
import org.dradavia.myappstimelite.model.ChangeProfileRequest
import org.dradavia.myappstimelite.model.ProfileItem
import org.dradavia.myappstimelite.model.ServerResponse
import org.dradavia.myappstimelite.model.UploadImageResponse

class ProfileViewModel(application: Application) : BaseViewModel(application) {

    @Inject
    lateinit var mRestApiHelper: UserRepository

    @Inject
    lateinit var mProfileRepository: ProfileRepository

    @Inject
    lateinit var mAppsTimeRepository: AppTimeRepository

    @Inject
    lateinit var mSendAppStatisticHelper: SendStatScheduler

    @Inject
    lateinit var mRemoteConfigHelper: CustomAdsManager

    val profileLiveData = MutableLiveData<ViewModelActionState<ProfileItem>>()
    val appTimesLiveData = MutableLiveData<ViewModelActionState<List<AppTimeItem>>>()
    val imageLiveData = MutableLiveData<ViewModelActionState<String>>()

    /**
     * Stays true until the first loadProfile call; while true, loadProfile skips its early-return
     * check and passes true to getProfile.
     */
    var firstLoad: Boolean = true
    /**
     * Read from whatever state profileLiveData holds now, so it is null before the first
     * successful profile load, and fetchAppTimes refuses to run without it.
     */
    val userId: String? get() = profileLiveData.value?.data?.userId

    /**
     * Injection runs during construction, so the lateinit repositories are set before any public
     * method can use them.
     */
    init {
        MyAppsTimeApplication.component.injectProfileViewModel(this)
    }

    /**
     * Writes only to app preferences; the userId property above still comes from the loaded
     * profile.
     */
    fun setUserId(userId: String) {
        MyAppsTimeApplication.instance.preferences.userId = userId
    }

    fun setSyncTime(totalTime: Long) {
    }

    /**
     * The published list may carry one extra promoted entry at the end, added by addPromotedApp.
     */
    private fun onAppTimesLoaded(appTimes: List<AppTimeItem>) {
        setSyncTime(mAppsTimeRepository.totalTime)
        appTimesLiveData.value = ViewModelActionState.success(addPromotedApp(appTimes))
    }

    private fun onAppTimesError(e: Throwable) {
        e.printStackTrace()
        appTimesLiveData.value = ViewModelActionState.error(e.message ?: app.getString(R.string.something_went_wrong))
    }

    /**
     * A null response and a status of "ERROR" both give the generic error. The profile is
     * published before fetchAppTimes is called because fetchAppTimes reads userId from
     * profileLiveData; in the other order it would see no id and publish an error.
     */
    private fun onProfileLoaded(loadAppTimes: Boolean, response: ServerResponse<ProfileItem>?) {
        if (response == null || response.status == "ERROR") {
            profileLiveData.value = ViewModelActionState.error(app.getString(R.string.something_went_wrong))
            return
        }

        profileLiveData.value = ViewModelActionState.success(response.data)

        if (loadAppTimes) {
            fetchAppTimes()
        }
    }

    private fun onProfileError(e: Throwable) {
        e.printStackTrace()
        profileLiveData.value = ViewModelActionState.error(app.getString(R.string.something_went_wrong), e)
    }

    /**
     * On success this publishes the URL that was sent, not anything taken from the response; on
     * "ERROR" the server's error is turned into text by UiUtils.
     */
    private fun onAvatarUpdated(url: String, response: ServerResponse<*>) {
        if (response.status == "ERROR") {
            imageLiveData.value = ViewModelActionState.error(UiUtils.getErrorDescription(response.error))
            return
        }
        imageLiveData.value = ViewModelActionState.success(url)
    }

    private fun onImageUrlError(e: Throwable) {
        e.printStackTrace()
        imageLiveData.value = ViewModelActionState.error(app.getString(R.string.something_went_wrong), e)
    }

    /**
     * Only status "OK" counts as success. The data is the uploaded image's URL, and imageLiveData
     * stays in loading until updateAvatar's result arrives.
     */
    private fun onImageUploaded(response: UploadImageResponse) {
        if (response.status == "OK") {
            updateAvatar(response.data)
        } else {
            imageLiveData.value = ViewModelActionState.error(app.getString(R.string.something_went_wrong))
        }
    }

    private fun onImageUploadError(e: Throwable) {
        e.printStackTrace()
        imageLiveData.value = ViewModelActionState.error(app.getString(R.string.something_went_wrong), e)
    }

    /**
     * A failed token task returns early and publishes nothing.
     */
    private fun onPushTokenReceived(task: Task<String>) {
        if (!task.isSuccessful) {
            return
        }

        // Get new FCM registration token
        val token = task.result

        // Save token to server
        disposables.add(mRestApiHelper.changeProfile(ChangeProfileRequest(deviceToken = token))
            .subscribe(
                { response -> onPushTokenSaved(token, response) },
                { e -> onPushTokenError(e) }
            )
        )
    }

    /**
     * If the token is not stored, fcmToken stays empty, so the next non-forced loadProfile calls
     * registerPushToken and asks for a token again.
     */
    private fun onPushTokenSaved(token: String, response: ServerResponse<*>) {
        // Remember the token only when the server accepted it
        if (response.status == "OK") {
            MyAppsTimeApplication.instance.preferences.fcmToken = token
        }
    }

    private fun onPushTokenError(e: Throwable) {
        // Ignore push token errors
        e.printStackTrace()
    }

    /**
     * Needs a loaded profile: with no userId it publishes an error and never calls the repository.
     */
    fun fetchAppTimes() {
        val userId = userId
        if (userId == null) {
            appTimesLiveData.value = ViewModelActionState.error(app.getString(R.string.something_went_wrong))
            return
        }

        appTimesLiveData.value = ViewModelActionState.loading()
        disposables.add(mAppsTimeRepository.getAppTimes(userId)
            .subscribe(
                { list -> onAppTimesLoaded(list) },
                { e -> onAppTimesError(e) }
            )
        )
    }

    /**
     * Returns early only when all of these hold: it is not the first load, it is not forced, the
     * current state is SUCCESS and the displayName is non-empty. For example, a second default
     * call after a load that returned displayName "Ann" does nothing, while an empty displayName
     * reloads.
     */
    fun loadProfile(forceRefresh: Boolean = false, loadAppTimes: Boolean = true) {
        if (!firstLoad && !forceRefresh && profileLiveData.value?.status == LoadState.SUCCESS) {
            if (!profileLiveData.value?.data?.displayName.isNullOrEmpty()) {
                return
            }
        }

        // Load profile
        profileLiveData.value = ViewModelActionState.loading()
        // Forced refreshes skip token registration and statistics scheduling, so these run on the
        // first load and on later default loads.
        if (!forceRefresh) {
            // Check and request push token
            registerPushToken()
            // Schedule statistic send
            mSendAppStatisticHelper.scheduleIfNeeded()
        }
        // Passes true on the first call or a forced one, and false otherwise.
        disposables.add(mProfileRepository.getProfile(forceRefresh || firstLoad)
            .subscribe(
                { response -> onProfileLoaded(loadAppTimes, response) },
                { e -> onProfileError(e) }
            )
        )
        // Cleared right after subscribing rather than on success, so a failed first load still
        // counts as done; the next default call passes false to getProfile, but it still reloads
        // because the state is not SUCCESS.
        firstLoad = false
    }

    /**
     * Sets no loading state itself; when reached from onImageUploaded, the loading state from
     * uploadImage is still shown.
     */
    fun updateAvatar(url: String) {
        disposables.add(mRestApiHelper.changeProfile(ChangeProfileRequest(avatar = url))
            .subscribe(
                { response -> onAvatarUpdated(url, response) },
                { e -> onImageUrlError(e) }
            )
        )
    }

    fun uploadImage(path: String, mimeType: String) {
        imageLiveData.value = ViewModelActionState.loading()
        disposables.add(mRestApiHelper.uploadUserAvatar(path, mimeType)
            .subscribe(
                { response -> onImageUploaded(response) },
                { e -> onImageUploadError(e) }
            )
        )
    }

    /**
     * Returns the input list unchanged when ads are off, when any needed config field is null, or
     * when the package is already installed. Otherwise it returns a new list with one promoted
     * item appended at the end, leaving the caller's list untouched.
     */
    fun addPromotedApp(apps: List<AppTimeItem>): List<AppTimeItem> {
        // Don't add app if ads disabled by remote config
        if (!mRemoteConfigHelper.adsEnabled) {
            return apps
        }

        // Check ads config
        val packageName = mRemoteConfigHelper.adsDetails.packageName ?: return apps
        val icon = mRemoteConfigHelper.adsDetails.iconUrl ?: return apps

        // Check if advertisement app already installed on the phone
        try {
            // Any exception, not only a missing package, is treated as "not installed" and lets
            // the promotion go ahead.
            app.packageManager.getPackageInfo(packageName, 0)
            // App already installed, don't add it to list
            return apps
        } catch (e: Exception) {
        }

        // Get localized config
        val title: String
        val description: String
        // The Russian title and subtitle are used only when the app_locale resource is "ru"; every
        // other locale uses the English fields.
        if (app.getString(R.string.app_locale) == "ru") {
            title = mRemoteConfigHelper.adsDetails.titleRu ?: return apps
            description = mRemoteConfigHelper.adsDetails.subTitleRu ?: return apps
        } else {
            title = mRemoteConfigHelper.adsDetails.titleEn ?: return apps
            description = mRemoteConfigHelper.adsDetails.subTitleEn ?: return apps
        }

        // Get url for opening the app
        val url = mRemoteConfigHelper.adsDetails.appUrl ?: return apps

        // Create array with new item
        val newList = ArrayList<AppTimeItem>()
        newList.addAll(apps)
        val item = AppTimeItem(
            packageName,
            title,
            description,
            icon,
            0L,
            false,
            null,
            true,
            url
        )
        newList.add(item)

        return newList
    }

    /**
     * Does nothing once a token has been stored. The request is asynchronous, and its result
     * arrives later in onPushTokenReceived.
     */
    fun registerPushToken() {
        if (MyAppsTimeApplication.instance.preferences.fcmToken.isNotEmpty()) {
            return
        }

        // Check and request push token
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            onPushTokenReceived(task)
        }
    }
}
