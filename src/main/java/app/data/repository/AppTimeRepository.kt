/*
 * Keeps this user's weekly app usage times merged with their per-app settings from the server, and
 * caches both so a failed request can fall back to earlier data. loadUserSettings fetches the
 * settings and rebuilds the settingsByPackage map. getAppTimes runs that load first, then queries
 * local weekly usage stats, keeps the top entries and attaches each app's nickname and published
 * flag by package name. The result is cached per user id in appTimesByUser. totalTime is set as a
 * side effect of each successful getAppTimes run, so it is only current after that run emits.
 */
package app.data.repository

import app.core.UiUtils
import app.core.api.UserRepository
import app.stats.model.StatPeriod
import app.usage.UsageStatsLoader
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.model.AppTimeItem
import org.dradavia.myappstimelite.model.AppUserSettingsItem
import org.dradavia.myappstimelite.model.NickDataItem
import org.dradavia.myappstimelite.model.ServerResponse

class AppTimeRepository(private val apiHelper: UserRepository) {

    /**
     * Package name to settings; shared between calls and emitted as the same map instance, so it
     * is refilled in place on each successful load.
     */
    private val settingsByPackage = LinkedHashMap<String, AppUserSettingsItem>()
    private val appTimesByUser = LinkedHashMap<String, List<AppTimeItem>>()

    var totalTime: Long = 0

    fun loadUserSettings(): Observable<Map<String, AppUserSettingsItem>> {
        return Observable.create { fetchUserSettings(it) }
    }

    private fun fetchUserSettings(observable: ObservableEmitter<Map<String, AppUserSettingsItem>>) {
        apiHelper.getNickData()
            .observeOn(Schedulers.io())
            .subscribe(
                { response -> handleSettingsResponse(observable, response) },
                { throwable -> handleSettingsError(observable, throwable) }
            )
    }

    private fun handleSettingsResponse(
        observable: ObservableEmitter<Map<String, AppUserSettingsItem>>,
        response: ServerResponse<NickDataItem>
    ) {
        // Only an exact "OK" status counts as success; any other status errors without touching
        // the cached settings.
        if (response.status != "OK") {
            observable.onError(Exception(UiUtils.getErrorMessage(response.error)))
            observable.onComplete()
            return
        }

        // Cleared before refilling so packages missing from the new response drop out; entries
        // with a null setting or null package name are skipped, and a later duplicate package name
        // overwrites the earlier one.
        settingsByPackage.clear()
        response.data.userAppSettings.forEach { setting ->
            val packageName = setting?.packageName ?: return@forEach
            settingsByPackage[packageName] = setting
        }
        observable.onNext(settingsByPackage)
        observable.onComplete()
    }

    // Falls back to the last loaded settings when the request fails
    private fun handleSettingsError(
        observable: ObservableEmitter<Map<String, AppUserSettingsItem>>,
        throwable: Throwable
    ) {
        // A successful but empty response leaves the map empty, so a later failure still ends in
        // an error here.
        if (settingsByPackage.isNotEmpty()) {
            observable.onNext(settingsByPackage)
            observable.onComplete()
        } else {
            observable.onError(Exception(UiUtils.getErrorMessage(null), throwable))
            observable.onComplete()
        }
    }

    fun getAppTimes(myUserId: String, forceReload: Boolean = true): Observable<List<AppTimeItem>> {
        // With forceReload false and a cached list, the list is returned at once on the caller's
        // thread with no request.
        if (!forceReload && appTimesByUser.containsKey(myUserId)) {
            return Observable.just(appTimesByUser[myUserId])
        }
        // The work runs on the io scheduler and results are delivered on the Android main thread.
        return Observable.create<List<AppTimeItem>> { fetchAppTimes(myUserId, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun fetchAppTimes(
        myUserId: String,
        observable: ObservableEmitter<List<AppTimeItem>>
    ) {
        // Settings are always fetched again here, so any settings failure goes through
        // handleAppTimesError.
        loadUserSettings()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(
                { settings -> handleAppTimesResponse(myUserId, observable, settings) },
                { throwable -> handleAppTimesError(myUserId, observable, throwable) }
            )
    }

    private fun handleAppTimesResponse(
        myUserId: String,
        observable: ObservableEmitter<List<AppTimeItem>>,
        settings: Map<String, AppUserSettingsItem>
    ) {
        val loader = UsageStatsLoader(MyAppsTimeApplication.instance)
        val appsByTime = loader.queryStats(StatPeriod.WEEK, false)
        // Summed over every app in the week, not only the listed ones: with 15 apps, totalTime
        // covers all 15 while items holds 10.
        totalTime = appsByTime.sumOf { it.time }
        // Only the first 10 apps of the week are listed
        val limit = 10
        // take returns fewer items when the week has under 10 apps; an app with no matching
        // setting gets null nickName and published.
        val items = appsByTime.take(limit).map { item ->
            val setting = settings[item.packageName]
            val nickName = setting?.nickName
            val published = setting?.published
            AppTimeItem(
                packageName = item.packageName,
                appName = item.title,
                nickName = nickName,
                avatar = "",
                time = item.time,
                published = published,
                iconDrawable = item.icon
            )
        }

        // Cached per user id, so later calls with forceReload false and error fallbacks reuse this
        // list.
        appTimesByUser[myUserId] = items
        observable.onNext(items)
        observable.onComplete()
    }

    private fun handleAppTimesError(
        myUserId: String,
        observable: ObservableEmitter<List<AppTimeItem>>,
        throwable: Throwable
    ) {
        // Only a list cached for the same user id is used; otherwise the original error is passed
        // on.
        val cachedItems = appTimesByUser[myUserId]
        if (cachedItems != null) {
            observable.onNext(cachedItems)
            observable.onComplete()
            return
        }
        observable.onError(throwable)
        observable.onComplete()
    }
}
