/*
 * Shows a paged list of users for userId. onAttach reads the arguments, creates a fragment-scoped
 * list view model and one of two activity-scoped view models for opening profiles, and starts
 * observing the list; onViewCreated then sets up the RecyclerView and requests the first load.
 * InfiniteScrollListener reads this fragment's public subscriptionsViewModel, type and userId to
 * request later pages. Each SUCCESS refills the shared subscriptions list and reports the total
 * through countListener.
 */
package org.dradavia.myappstimelite.features.profile.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.LoadState
import app.core.ViewModelActionState
import app.ui.pages.PageStateViewModel
import app.ui.list.UserListAdapter
import app.ui.profile.binding.AuthViewModel
import app.ui.profile.binding.SubscriptionUsersViewModel
import app.ui.base.BaseScreenFragment
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.model.SubscriptionUserDataItem

/**
 * User list for userId. Type 0 uses loadSubscriptions/loadMoreSubscriptions, other values use
 * loadFollowers/loadMoreFollowers. Container type 0 opens taps through AuthViewModel, other values
 * through PageStateViewModel.
 */
class SubscriptionsFragment : BaseScreenFragment() {

    private var authViewModel: AuthViewModel? = null
    private var pageStateViewModel: PageStateViewModel? = null
    var subscriptionsViewModel: SubscriptionUsersViewModel? = null

    var userId = ""
    var type = 1
    private var containerType = 0

    private val subscriptions = ArrayList<SubscriptionUserDataItem>()

    var countListener: ((type: Int, count: Int) -> Unit)? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_subscriptions
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A present bundle without ARGS_TYPE gives 0 from getInt, so the default of 1 applies only
        // when arguments is null; containerType is 0 either way.
        userId = arguments?.getString("ARGS_USER_ID", "") ?: ""
        type = arguments?.getInt("ARGS_TYPE") ?: 1
        containerType = arguments?.getInt("ARGS_CONTAINER_TYPE") ?: 0

        // The list view model is scoped to this fragment, so each instance keeps its own list,
        // while the profile-opening view models come from the activity and are shared with it.
        // Only the one that matches containerType is created, and with no activity neither is, so
        // taps then do nothing.
        subscriptionsViewModel = ViewModelProvider(this)[SubscriptionUsersViewModel::class.java]
        activity?.let {
            if (containerType == 0) {
                authViewModel = ViewModelProvider(
                    it)[AuthViewModel::class.java]
            } else {
                pageStateViewModel = ViewModelProvider(it)[PageStateViewModel::class.java]
            }
        }

        // The fragment itself is the owner here because no view exists yet in onAttach, and the
        // observer stays until the fragment is destroyed.
        subscriptionsViewModel?.subscriptionUsersLiveData?.observe(this) {
            observeSubscriptions(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = object : LinearLayoutManager(mContext) {
            override fun scrollHorizontallyBy(
                dx: Int,
                recycler: RecyclerView.Recycler,
                state: RecyclerView.State
            ): Int {
                val relayout = super.scrollHorizontallyBy(dx, recycler, state)
                // Together the two tests mean that relayout differs from dx: asking to scroll 30
                // and getting 10 stops the parent from intercepting the touch.
                if (dx - relayout > 0 || dx - relayout < 0) {
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).parent.requestDisallowInterceptTouchEvent(true)
                }
                return relayout
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        // The list passed here is the same object that observeSubscriptions clears and refills
        // before calling notifyDataSetChanged.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
            UserListAdapter(
                mContext,
                subscriptions,
                object : UserListAdapter.OnUserClickListener {
                    override fun onUserClick(dataItem: SubscriptionUserDataItem) {
                        if (containerType == 0) {
                            authViewModel?.openProfile(dataItem.userId)
                        } else {
                            pageStateViewModel?.addUserPage(dataItem.userId)
                        }
                    }
                })
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(
            InfiniteScrollListener(
                layoutManager,
                this
            )
        )

        // A load is requested each time a view is created, so coming back to the fragment requests
        // the list again.
        loadSubscriptions()
    }

    fun loadSubscriptions() {
        if (type == 0) {
            subscriptionsViewModel?.loadSubscriptions(userId)
        } else {
            subscriptionsViewModel?.loadFollowers(userId)
        }
    }

    private fun observeSubscriptions(state: ViewModelActionState<*>) {
        when (state.status) {
            LoadState.SUCCESS -> {
                // Each SUCCESS replaces the whole list with state.data instead of appending to it,
                // and null data leaves the list empty.
                subscriptions.clear()
                (state.data as List<SubscriptionUserDataItem>?)?.let { subscriptions.addAll(it) }
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
                // The count comes from total, not the list size, and is 0 when there is no view
                // model.
                countListener?.invoke(type, subscriptionsViewModel?.total ?: 0)
                // The empty text follows the local list, while countListener above reports the
                // view model's total.
                requireView().findViewById<AppCompatTextView>(R.id.emptyTextView).visibility =
                    if (subscriptions.isNotEmpty()) View.GONE else View.VISIBLE
            }
            // An error keeps the list already shown, and LOADING and other statuses are ignored.
            LoadState.ERROR -> {
                if (state.message.isNotEmpty()) {
                    Toast.makeText(mContext, state.message, Toast.LENGTH_LONG).show()
                }
            }
            else -> {

            }
        }
    }
}
