/*
 * Drives sign-in and first-screen navigation. pageStack holds a stack of PageState objects, and
 * loginResult and registerResult carry the progress of each form. On creation, restoreSession
 * checks the stored token: with no token it shows the login page, and with a token it fetches the
 * user's own profile and picks a page by whether a display name is set. A successful login or
 * token check stores the token and runs checkProfile. Registration stores the token and jumps to
 * page 2. openDeepLinkProfile consumes a pending name from DisplayNameHolder and pushes a profile
 * page for the user found.
 */
package app.ui.profile.binding

import android.app.Application
import app.core.DisplayNameHolder
import app.core.UiUtils
import app.core.ViewModelActionState
import app.core.api.UserRepository
import app.viewmodel.BaseViewModel
import androidx.lifecycle.MutableLiveData
import javax.inject.Inject
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.model.AuthItem
import org.dradavia.myappstimelite.model.AuthRequest
import org.dradavia.myappstimelite.model.PageState
import org.dradavia.myappstimelite.model.ProfileItem
import org.dradavia.myappstimelite.model.ServerResponse

class AuthViewModel(application: Application) : BaseViewModel(application) {

    /**
     * setCurrentPage replaces the stack with a single page and pushPage appends to it. Both mutate
     * the same list and set it again so that observers fire.
     */
    val pageStack = MutableLiveData<MutableList<PageState>>()
    val loginResult = MutableLiveData<ViewModelActionState<AuthItem?>>()
    val registerResult = MutableLiveData<ViewModelActionState<AuthItem?>>()

    @Inject
    lateinit var mRestApiHelper: UserRepository

    @Inject
    lateinit var mDeepLinkHelper: DisplayNameHolder

    init {
        MyAppsTimeApplication.component.injectAuthViewModel(this)
        // Must run after injection, because it uses mRestApiHelper and mDeepLinkHelper.
        restoreSession()
    }

    fun showWelcome() {
        setCurrentPage(PageState(0))
    }

    fun openProfile(userId: String) {
        pushPage(PageState(6, mutableListOf(userId)))
    }

    fun showLogin() {
        setCurrentPage(PageState(1))
    }

    fun restoreSession() {
        val token = app.preferences.token
        // With no token the deep link is still resolved, so a profile page can be pushed on top of
        // the login page, giving a stack of PageState(1), PageState(6).
        if (token.isEmpty()) {
            showLogin()
            openDeepLinkProfile()
        } else {
            checkProfile()
        }
    }

    private fun onDeepLinkUserFound(response: ServerResponse<*>) {
        if ("OK" == response.status) {
            val userId = (response.data as ProfileItem).userId
            // A response with status "OK" but a null userId pushes nothing.
            if (userId != null) {
                openProfile(userId)
            }
        }
    }

    private fun logError(error: Throwable) {
        error.printStackTrace()
    }

    fun setCurrentPage(pageState: PageState) {
        // When there is no stack yet, a new list is started; otherwise the existing list is
        // cleared in place.
        val pages = pageStack.value ?: ArrayList()
        pages.clear()
        pages.add(pageState)
        pageStack.setValue(pages)
    }

    fun pushPage(pageState: PageState) {
        val pages = pageStack.value ?: ArrayList()
        pages.add(pageState)
        pageStack.setValue(pages)
    }

    fun openDeepLinkProfile() {
        val name = mDeepLinkHelper.displayName
        // An empty name means no link is pending. Clearing the name before the request makes each
        // name be looked up once, even though both restoreSession and onProfileFetched call this
        // method.
        if (name.isEmpty()) return
        mDeepLinkHelper.displayName = ""
        disposables.add(mRestApiHelper.findUserByName(name)
            .subscribe(
                { response -> onDeepLinkUserFound(response) },
                { error -> logError(error) }
            ))
    }

    fun authenticateToken(token: String, isLogin: Boolean) {
        // Login and registration share one flow; only the LiveData that receives loading and error
        // states differs.
        val stateLiveData = if (isLogin) loginResult else registerResult
        stateLiveData.setValue(ViewModelActionState.loading())
        disposables.add(mRestApiHelper.checkGoogleToken(token)
            .subscribe(
                { response -> onTokenAuthResponse(stateLiveData, response) },
                { error -> onTokenAuthError(stateLiveData, error) }
            ))
    }

    private fun onTokenAuthResponse(stateLiveData: MutableLiveData<ViewModelActionState<AuthItem?>>, response: ServerResponse<*>) {
        if ("ERROR" == response.status) {
            stateLiveData.setValue(ViewModelActionState.error(UiUtils.getErrorDescription(response.error)))
        } else {
            val authItem = response.data as AuthItem?
            MyAppsTimeApplication.instance.preferences.token = authItem!!.token
            checkProfile()
        }
    }

    private fun onTokenAuthError(stateLiveData: MutableLiveData<ViewModelActionState<AuthItem?>>, error: Throwable) {
        error.printStackTrace()
        stateLiveData.setValue(
            ViewModelActionState.error(
                app.getString(R.string.something_went_wrong),
                error
            )
        )
    }

    fun checkProfile() {
        disposables.add(mRestApiHelper.getMyProfile()
            .subscribe(
                { response -> onProfileFetched(response) },
                { error -> onProfileError(error) }
            ))
    }

    private fun onProfileFetched(response: ServerResponse<*>) {
        // A status of "ERROR" returns silently and leaves the current page as it is.
        if ("ERROR" == response.status) return
        val profileItem = response.data as ProfileItem?
        val pageId = if (profileItem!!.displayName.isNullOrEmpty()) 2 else 3
        setCurrentPage(PageState(pageId))
        openDeepLinkProfile()
    }

    private fun onProfileError(error: Throwable) {
        error.printStackTrace()
        // Any failure falls back to the login page, and the stored token is left unchanged.
        showLogin()
    }

    fun login(login: String, password: String) {
        loginResult.setValue(ViewModelActionState.loading<AuthItem?>())
        disposables.add(mRestApiHelper.login(AuthRequest(login, password))
            .subscribe(
                { response -> onLoginResponse(response) },
                { error -> onLoginError(error) }
            ))
    }

    private fun onLoginResponse(response: ServerResponse<*>) {
        if ("ERROR" == response.status) {
            loginResult.setValue(ViewModelActionState.error(UiUtils.getErrorDescription(response.error)))
        } else {
            val authItem = response.data as AuthItem?
            MyAppsTimeApplication.instance.preferences.token = authItem!!.token
            checkProfile()
        }
    }

    private fun onLoginError(error: Throwable) {
        error.printStackTrace()
        loginResult.setValue(
            ViewModelActionState.error(
                app.getString(R.string.something_went_wrong),
                error
            )
        )
    }

    fun register(login: String, password: String) {
        registerResult.setValue(ViewModelActionState.loading<AuthItem?>())
        disposables.add(mRestApiHelper.register(AuthRequest(login, password))
            .subscribe(
                { response -> onRegisterResponse(response) },
                { error -> onRegisterError(error) }
            ))
    }

    private fun onRegisterResponse(response: ServerResponse<*>) {
        if ("ERROR" == response.status) {
            registerResult.setValue(ViewModelActionState.error(UiUtils.getErrorDescription(response.error)))
        } else {
            val authItem = response.data as AuthItem?
            MyAppsTimeApplication.instance.preferences.token = authItem!!.token
            // Registration does not call checkProfile or openDeepLinkProfile. It goes straight to
            // page 2, the same page onProfileFetched picks when the display name is empty.
            setCurrentPage(PageState(2))
        }
    }

    private fun onRegisterError(error: Throwable) {
        error.printStackTrace()
        registerResult.setValue(
            ViewModelActionState.error(
                app.getString(R.string.something_went_wrong),
                error
            )
        )
    }
}
