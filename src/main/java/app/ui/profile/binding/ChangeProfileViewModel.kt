/*
 * Sends a display-name and icon change to the server and reports it through changeResult. The
 * result is set to loading when the request starts, then success(true) or an error once the
 * response or failure arrives. The subscription is kept in disposables from BaseViewModel.
 */
package app.ui.profile.binding

import android.app.Application
import app.core.UiUtils
import app.core.ViewModelActionState
import app.core.api.UserRepository
import app.data.repository.AppTimeRepository
import app.viewmodel.BaseViewModel
import androidx.lifecycle.MutableLiveData
import javax.inject.Inject
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.model.ChangeProfileRequest
import org.dradavia.myappstimelite.model.ServerResponse

class ChangeProfileViewModel(application: Application) : BaseViewModel(application) {

    val changeResult = MutableLiveData<ViewModelActionState<Boolean?>>()

    @Inject
    lateinit var mAppsTimeRepository: AppTimeRepository

    @Inject
    lateinit var mRestApiHelper: UserRepository

    init {
        MyAppsTimeApplication.component.injectChangeProfileViewModel(this)
    }

    private fun onChangeResponse(response: ServerResponse<*>) {
        // Only "ERROR" counts as failure; any other status, including null, is treated as success.
        if ("ERROR" == response.status) {
            changeResult.setValue(ViewModelActionState.error(UiUtils.getErrorDescription(response.error)))
        } else {
            changeResult.setValue(ViewModelActionState.success(true))
        }
    }

    private fun onChangeError(error: Throwable) {
        error.printStackTrace()
        // Network or parsing failures show the generic string, not the exception's text.
        changeResult.setValue(ViewModelActionState.error(app.getString(R.string.something_went_wrong)))
    }

    /**
     * iconId defaults to null, so changeProfile("abc") sends the name with a null icon. Both
     * values go unchanged into ChangeProfileRequest.
     */
    fun changeProfile(displayName: String?, iconId: String? = null) {
        changeResult.setValue(ViewModelActionState.loading<Boolean?>())
        disposables.add(mRestApiHelper.changeProfile(ChangeProfileRequest(displayName, iconId))
            .subscribe(
                { response -> onChangeResponse(response) },
                { error -> onChangeError(error) }
            ))
    }
}
