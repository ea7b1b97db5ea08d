package app.ui.profile.binding

import android.app.Application
import app.core.ViewModelActionState
import app.core.UiUtils
import app.core.api.UserRepository
import app.data.repository.AppTimeRepository
import app.viewmodel.BaseViewModel
import e.p.r
import javax.inject.Inject
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.model.AppTimeItem
import org.dradavia.myappstimelite.model.ServerResponse

class AppTimeViewModel(application: Application) : BaseViewModel(application) {

    val appTimeResult = r<ViewModelActionState<AppTimeItem?>?>()
    val toggleResult = r<ViewModelActionState<Boolean?>?>()

    @Inject
    lateinit var mAppsTimeRepository: AppTimeRepository

    @Inject
    lateinit var mRestApiHelper: UserRepository

    init {
        MyAppsTimeApplication.restApiHelper.inject(this)
    }

    /**
     * The first entry whose packageName matches wins. If none matches, a default item with empty
     * strings, 0 and true is sent, so a finished load always gives a success.
     */
    private fun onAppTimeLoaded(packageName: String, appName: String, list: List<AppTimeItem>) {
        for (time in list) {
            if (time.packageName == packageName) {
                appTimeResult.n(ViewModelActionState.factory.success(time))
                return
            }
        }
        val defaultApp = AppTimeItem(packageName, appName, "", "", 0, true, null)
        appTimeResult.n(ViewModelActionState.factory.success(defaultApp))
    }

    private fun onAppTimeError(error: Throwable) {
        error.printStackTrace()
        // Shows the exception message and falls back to the generic text only when the message is
        // null.
        appTimeResult.n(ViewModelActionState.factory.error(error.message ?: app.getString(R.string.something_went_wrong)))
    }

    fun changeAppSettings(isEnabled: Boolean, packageName: String, nickName: String) {
        toggleResult.n(ViewModelActionState.factory.loading<Boolean?>())
        disposables.b(mRestApiHelper.changeNickData(isEnabled, packageName, nickName)
            .m(
                { response -> onToggleResponse(response) },
                { error -> onToggleError(error) }
            ))
    }

    fun loadAppTime(userId: String, packageName: String, forceLoading: Boolean, appName: String) {
        appTimeResult.n(ViewModelActionState.factory.loading<AppTimeItem?>())
        // With forceLoading false no request is made, so appTimeResult stays in the loading state.
        if (forceLoading) {
            disposables.b(mAppsTimeRepository.getAppTimes(userId, false)
                .m(
                    { list -> onAppTimeLoaded(packageName, appName, list) },
                    { error -> onAppTimeError(error) }
                ))
        }
    }

    private fun onToggleResponse(response: ServerResponse) {
        // Only status "OK" counts as success. Any other status, null included, is reported as an
        // error with the response's error description.
        if ("OK" == response.status) {
            toggleResult.n(ViewModelActionState.factory.success(true))
        } else {
            toggleResult.n(ViewModelActionState.factory.error(UiUtils.getErrorDescription(response.error)))
        }
    }

    private fun onToggleError(error: Throwable) {
        error.printStackTrace()
        toggleResult.n(ViewModelActionState.factory.error(app.getString(R.string.something_went_wrong)))
    }
}
