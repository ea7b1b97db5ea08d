/*
 * Builds the list of launchable installed apps and lets the screen filter it by name, all through
 * appsResult. Construction injects the repository, then starts a profile request and an
 * installed-app scan that run independently. The scan fills allApps on the io scheduler and posts
 * the whole list on the main thread. searchApps filters allApps in the background by
 * case-insensitive substring and publishes the result; a blank query republishes allApps directly.
 * The profile request only ever writes error states.
 */
package app.ui.profile.binding

import android.app.Application
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import app.core.InstalledAppFilter
import app.core.ViewModelActionState
import app.data.repository.ProfileRepository
import app.viewmodel.BaseViewModel
import androidx.lifecycle.MutableLiveData
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import javax.inject.Inject
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.model.AppItem
import org.dradavia.myappstimelite.model.ProfileItem
import org.dradavia.myappstimelite.model.ServerResponse

class AppsListViewModel(application: Application) : BaseViewModel(application) {
    val appsResult = MutableLiveData<ViewModelActionState<List<AppItem>>>()
    /**
     * The full, unfiltered set, filled by readInstalledApps. Searches read it but never change it,
     * because filter builds a new list.
     */
    private val allApps = mutableListOf<AppItem>()

    @Inject
    lateinit var mProfileRepository: ProfileRepository

    init {
        MyAppsTimeApplication.component.injectAppsListViewModel(this)
        // Both calls write appsResult, so whichever callback arrives last decides what the screen
        // sees.
        loadProfile()
        loadInstalledApps()
    }

    private fun loadProfile() {
        disposables.add(
            mProfileRepository.getProfile()
                .subscribe(
                    { response -> onProfileLoaded(response) },
                    { onProfileError(it) }
                )
        )
    }

    private fun onProfileLoaded(response: ServerResponse<*>?) {
        // A null response or status "ERROR" publishes an error; any other status publishes nothing
        // here.
        if (response == null || response.status == "ERROR") {
            appsResult.setValue(ViewModelActionState.error(app.getString(R.string.something_went_wrong)))
        }

        (response?.data as ProfileItem?)?.userApps?.forEach { }
    }

    private fun onProfileError(throwable: Throwable) {
        throwable.printStackTrace()
        appsResult.setValue(ViewModelActionState.error(app.getString(R.string.something_went_wrong)))
    }

    private fun onInstalledAppsLoaded(baseList: List<AppItem>) {
        appsResult.setValue(ViewModelActionState.success(baseList))
    }

    private fun onInstalledAppsError(throwable: Throwable) {
        throwable.printStackTrace()
        appsResult.setValue(ViewModelActionState.error(app.getString(R.string.something_went_wrong)))
    }

    private fun onSearchResults(baseList: List<AppItem>) {
        appsResult.setValue(ViewModelActionState.success(baseList))
    }

    private fun onSearchError(throwable: Throwable) {
        // Search failures are only logged, and appsResult keeps the last list shown.
        throwable.printStackTrace()
    }

    fun searchApps(text: String) {
        // isBlank also catches whitespace-only input, so "   " returns the full list without
        // starting a background job.
        if (text.isBlank()) {
            appsResult.setValue(ViewModelActionState.success(allApps))
            return
        }

        // The query is trimmed and lowercased once with the default locale, the same way
        // filterAppsByName lowercases names. So " Cal " matches an app labelled "My Calendar".
        val search = text.trim().lowercase(Locale.getDefault())
        disposables.add(
            Observable.create<List<AppItem>>({ emitter -> filterAppsByName(search, emitter) })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { baseList -> onSearchResults(baseList) },
                    { throwable -> onSearchError(throwable) }
                )
        )
    }

    private fun filterAppsByName(searchText: String, emitter: ObservableEmitter<List<AppItem>>) {
        // A substring match, not a prefix match, and the order of allApps is kept.
        val filteredList = allApps.filter { appItem ->
            appItem.appName.lowercase(Locale.getDefault()).contains(searchText)
        }
        emitter.onNext(filteredList)
        emitter.onComplete()
    }

    private fun loadInstalledApps() {
        disposables.add(
            Observable.create<List<AppItem>> { emitter -> readInstalledApps(emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { baseList -> onInstalledAppsLoaded(baseList) },
                    { throwable -> onInstalledAppsError(throwable) }
                )
        )
    }

    /**
     * Runs on the io scheduler because loading a label and an icon for every package can be slow.
     * It appends to allApps rather than replacing it, so it relies on being called once, from
     * init.
     */
    private fun readInstalledApps(emitter: ObservableEmitter<List<AppItem>>) {
        val packageManager = app.packageManager
        val apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)

        // The loop variable app is an ApplicationInfo that shadows the view model's app property
        // inside this loop.
        for (app in apps) {
            if (InstalledAppFilter.isNotLaunchable(packageManager, app.packageName)) continue

            // Получаем название приложения из ApplicationInfo
            val appName = app.loadLabel(packageManager).toString()
            val packageName = app.packageName

            // Получаем иконку приложения через PackageManager
            val iconDrawable: Drawable = app.loadIcon(packageManager) // Используем loadIcon

            // Создаем объект AppItem с названием, иконкой и других данными
            val newAppItem = AppItem(appName, packageName, iconDrawable)
            allApps.add(newAppItem) // Добавляем в список всех приложений
        }

        // По завершению работы, передаем отфильтрованные приложения
        emitter.onNext(allApps)
        emitter.onComplete()
    }
}
