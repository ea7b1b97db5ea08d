/*
 * Loads one app's time entry for a user and toggles that app's settings on the server. Each step
 * is published through one of two LiveData fields as loading, then success or error. loadAppTime
 * fetches the user's list from the repository, and onAppTimeLoaded picks the entry for the
 * requested package. changeAppSettings sends the change, and onToggleResponse turns the server
 * status into a result. Both helpers are injected in init, so nothing may call them before
 * construction finishes, and every subscription goes into disposables.
 */
package app.ui.profile.binding

import android.app.Application
import app.core.ViewModelActionState
import app.core.UiUtils
import app.core.api.UserRepository
import app.data.repository.AppTimeRepository
import app.viewmodel.BaseViewModel
import androidx.lifecycle.MutableLiveData
import javax.inject.Inject
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.model.AppTimeItem
import org.dradavia.myappstimelite.model.ServerResponse

class AppTimeViewModel(application: Application) : BaseViewModel(application) {

    val appTimeResult = MutableLiveData<ViewModelActionState<AppTimeItem?>>()
    val toggleResult = MutableLiveData<ViewModelActionState<Boolean?>>()

    @Inject
    lateinit var mAppsTimeRepository: AppTimeRepository

    @Inject
    lateinit var mRestApiHelper: UserRepository

    init {
        MyAppsTimeApplication.component.injectAppTimeViewModel(this)
    }

    /**
     * A linear scan where the first match wins: if two items share a packageName, the earlier one
     * is published. With no match, for example an empty list, a placeholder item is built from
     * packageName and appName and still reported as success, so a successful load always yields an
     * item.
     */
    private fun onAppTimeLoaded(packageName: String, appName: String, list: List<AppTimeItem>) {
        for (item in list) {
            if (item.packageName == packageName) {
                appTimeResult.setValue(ViewModelActionState.success(item))
                return
            }
        }
        val defaultApp = AppTimeItem(packageName, appName, "", "", 0, true, null)
        appTimeResult.setValue(ViewModelActionState.success(defaultApp))
    }

    private fun onAppTimeError(error: Throwable) {
        error.printStackTrace()
        // Shows the exception's own message when it has one, and the generic string only when the
        // message is null.
        appTimeResult.setValue(ViewModelActionState.error(error.message ?: app.getString(R.string.something_went_wrong)))
    }

    fun changeAppSettings(isEnabled: Boolean, packageName: String, nickName: String) {
        toggleResult.setValue(ViewModelActionState.loading<Boolean?>())
        disposables.add(mRestApiHelper.changeNickData(isEnabled, packageName, nickName)
            .subscribe(
                { response -> onToggleResponse(response) },
                { error -> onToggleError(error) }
            ))
    }

    fun loadAppTime(userId: String, packageName: String, forceLoading: Boolean, appName: String) {
        appTimeResult.setValue(ViewModelActionState.loading<AppTimeItem?>())
        // forceLoading asks the repository for a fresh load instead of its cached list.
        disposables.add(mAppsTimeRepository.getAppTimes(userId, forceLoading)
            .subscribe(
                { list -> onAppTimeLoaded(packageName, appName, list) },
                { error -> onAppTimeError(error) }
            ))
    }

    private fun onToggleResponse(response: ServerResponse<*>) {
        // Only the exact status "OK" counts as success. Any other status, including null, goes
        // through UiUtils.getErrorDescription with the server's error field.
        if ("OK" == response.status) {
            toggleResult.setValue(ViewModelActionState.success(true))
        } else {
            toggleResult.setValue(ViewModelActionState.error(UiUtils.getErrorDescription(response.error)))
        }
    }

    private fun onToggleError(error: Throwable) {
        error.printStackTrace()
        // Transport failures always show the generic text, unlike onAppTimeError, which prefers
        // the exception message.
        toggleResult.setValue(ViewModelActionState.error(app.getString(R.string.something_went_wrong)))
    }
}
