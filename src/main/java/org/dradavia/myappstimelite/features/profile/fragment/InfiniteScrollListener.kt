package org.dradavia.myappstimelite.features.profile.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.LoadState

/**
 * Reads type and userId from the fragment on every scroll, so it follows their current values.
 */
class InfiniteScrollListener(
    private val manager: LinearLayoutManager,
    private val fragment: SubscriptionsFragment
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // Example: firstVisibleItemPosition 12, visibleItemCount 5 and totalItemCount 20 give
        // 17 >= 17, which loads more. Lists under 20 items never page, and a non-SUCCESS status
        // blocks repeat requests.
        val firstVisibleItemPosition: Int = manager.findFirstVisibleItemPosition()
        val totalItemCount: Int = manager.itemCount
        val visibleItemCount = manager.childCount

        // Request the next page once the list is near its end and the last load succeeded
        if (firstVisibleItemPosition + visibleItemCount >= totalItemCount - 3 &&
            visibleItemCount >= 0 && totalItemCount >= 20 &&
            fragment.subscriptionsViewModel?.subscriptionUsersLiveData
                ?.value?.status == LoadState.SUCCESS &&
            fragment.subscriptionsViewModel?.hasMore == true) {
            if (fragment.type == 0) {
                fragment.subscriptionsViewModel?.loadMoreSubscriptions(fragment.userId)
            } else {
                fragment.subscriptionsViewModel?.loadMoreFollowers(fragment.userId)
            }
        }
    }
}
