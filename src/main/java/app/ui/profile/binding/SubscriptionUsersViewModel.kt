/*
 * Loads pages of a user's followers or subscriptions, 20 per request, and collects them in
 * subscriptionUsers, publishing the whole collected list on one LiveData. A call with offset 0
 * clears the list first; the loadMore methods continue from the current list size. Followers and
 * subscriptions share the same list, total and hasMore, so loading both on one instance appends
 * them into a single list.
 */
package app.ui.profile.binding

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.viewmodel.BaseViewModel
import app.core.UiUtils
import app.core.ViewModelActionState
import app.core.api.UserRepository
import javax.inject.Inject
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.model.ServerResponse
import org.dradavia.myappstimelite.model.SubscriptionUserDataItem
import org.dradavia.myappstimelite.model.SubscriptionUserItem

class SubscriptionUsersViewModel(application: Application) : BaseViewModel(application) {

    @Inject
    lateinit var mRestApiHelper: UserRepository
    /**
     * total and hasMore keep the values from the last successful page; clearing the list at offset
     * 0 does not reset them.
     */
    var total = 0
    var hasMore = false
    val subscriptionUsersLiveData = MutableLiveData<ViewModelActionState<List<SubscriptionUserDataItem>>>()
    /**
     * This same list object is published as the success data, so the value an observer holds keeps
     * growing as later pages are added.
     */
    val subscriptionUsers = mutableListOf<SubscriptionUserDataItem>()

    init {
        MyAppsTimeApplication.component.injectSubscriptionUsersViewModel(this)
    }

    private fun onSubscriptionsError(e: Throwable) {
        e.printStackTrace()
        subscriptionUsersLiveData.value = ViewModelActionState.error(app.getString(R.string.something_went_wrong), e)
    }

    /**
     * On "ERROR" only the state changes; pages already in subscriptionUsers are kept.
     */
    private fun onFollowersLoaded(response: ServerResponse<SubscriptionUserItem>) {
        if (response.status == "ERROR") {
            subscriptionUsersLiveData.value = ViewModelActionState.error(UiUtils.getErrorDescription(response.error))
            return
        }
        total = response.data.total
        hasMore = response.data.hasMore
        subscriptionUsers.addAll(response.data.data)
                subscriptionUsersLiveData.value = ViewModelActionState.success(subscriptionUsers)
    }

    private fun onFollowersError(e: Throwable) {
        e.printStackTrace()
        subscriptionUsersLiveData.value = ViewModelActionState.error(app.getString(R.string.something_went_wrong), e)
    }

    private fun onSubscriptionsLoaded(response: ServerResponse<SubscriptionUserItem>) {
        if (response.status == "ERROR") {
            subscriptionUsersLiveData.value = ViewModelActionState.error(UiUtils.getErrorDescription(response.error))
            return
        }
        total = response.data.total
        hasMore = response.data.hasMore
        subscriptionUsers.addAll(response.data.data)
        subscriptionUsersLiveData.value = ViewModelActionState.success(subscriptionUsers)
    }



    /**
     * Publishes loading before the request. An offset of 0 starts a fresh list, and any other
     * offset appends; for example, offset 20 adds the second page after the first 20 items.
     */
    fun loadFollowers(userId: String, offset: Int = 0) {
        subscriptionUsersLiveData.value = ViewModelActionState.loading()
        if (offset == 0) {
            subscriptionUsers.clear()
        }

        disposables.add(mRestApiHelper.getFollowers(userId, offset, 20)
            .subscribe(
                { response -> onFollowersLoaded(response) },
                { e -> onFollowersError(e) }
            )
        )
    }

    fun loadMoreFollowers(userId: String) {
        // The next page starts after the last item shown: 45 items give offset 45.
        loadFollowers(userId, subscriptionUsers.size)
    }

    /**
     * Uses the same offset rule as loadMoreFollowers: with 40 items shown, the request starts at
     * 40.
     */
    fun loadMoreSubscriptions(userId: String) {
        loadSubscriptions(userId, subscriptionUsers.size)
    }

    /**
     * Mirrors loadFollowers but calls getSubscription, and its handlers update the same shared
     * list and fields.
     */
    fun loadSubscriptions(userId: String, offset: Int = 0) {
        subscriptionUsersLiveData.value = ViewModelActionState.loading()
        if (offset == 0) {
            subscriptionUsers.clear()
        }

        disposables.add(mRestApiHelper.getSubscription(userId, offset, 20)
            .subscribe(
                { response -> onSubscriptionsLoaded(response) },
                { e -> onSubscriptionsError(e) }
            )
        )
    }

}
