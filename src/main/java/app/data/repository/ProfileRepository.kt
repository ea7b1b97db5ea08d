/*
 * Loads the current user's profile from the server and keeps the last response in memory.
 * getProfile returns the cached response without a request only when it had status "OK" and no
 * reload is forced. A fetched response is handled by handleProfileResponse, which keeps a good
 * earlier profile when a new response fails.
 */
package app.data.repository

import app.core.api.UserRepository
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import org.dradavia.myappstimelite.model.ProfileItem
import org.dradavia.myappstimelite.model.ServerResponse

class ProfileRepository(private val apiHelper: UserRepository) {

    private var cachedResponse: ServerResponse<ProfileItem>? = null

    fun getProfile(forceReload: Boolean = false): Observable<ServerResponse<ProfileItem>> {
        // A cached response with a non-OK status is never served from cache; it triggers a new
        // request.
        if (!forceReload && cachedResponse?.status == "OK") {
            return Observable.just(cachedResponse)
        }
        return Observable.create { fetchProfile(it) }
    }

    private fun fetchProfile(observable: ObservableEmitter<ServerResponse<ProfileItem>>) {
        apiHelper.getMyProfile().subscribe(
            { response -> handleProfileResponse(observable, response) },
            { throwable -> handleProfileError(observable, throwable) }
        )
    }

    // A failed response replaces the cache only while nothing is cached yet
    private fun handleProfileResponse(
        observable: ObservableEmitter<ServerResponse<ProfileItem>>,
        response: ServerResponse<ProfileItem>
    ) {
        // So when a good profile is cached and a new response has a non-OK status, the earlier
        // good profile is emitted instead.
        if (response.status == "OK" || this.cachedResponse == null) {
            cachedResponse = response
        }
        cachedResponse?.let {
            observable.onNext(it)
        } ?: observable.onError(NullPointerException())
        observable.onComplete()
    }

    private fun handleProfileError(
        observable: ObservableEmitter<ServerResponse<ProfileItem>>,
        throwable: Throwable
    ) {
        // Request failures skip the cache entirely, unlike a non-OK response.
        observable.onError(throwable)
        observable.onComplete()
    }
}
