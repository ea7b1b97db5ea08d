/*
 * Shows users as rows with a display name and an avatar, and passes the tapped row's item to the
 * listener given at construction. Avatars load through Glide, and a placeholder drawable shows
 * while loading, on failure, and when no avatar is set.
 */
package app.ui.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.model.SubscriptionUserDataItem

class UserListAdapter(
    private val context: Context,
    private val items: List<SubscriptionUserDataItem>,
    private val onUserClickListener: OnUserClickListener
) :
    RecyclerView.Adapter<UserListAdapter.UserViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        return UserViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(R.id.nickTextView).text = item.displayName
        // The listener captures this row's item, so each rebind replaces it with the current one.
        holder.itemView.findViewById<FrameLayout>(R.id.clickLayout).setOnClickListener {
            onUserClickListener.onUserClick(item)
        }

        if (item.avatar.isNullOrBlank()) {
            // Clearing cancels any Glide request still running for a recycled view, so an earlier
            // user's avatar cannot land over the placeholder set next.
            Glide.with(context).clear(holder.itemView.findViewById<AppCompatImageView>(R.id.avatarImageView))
            holder.itemView.findViewById<AppCompatImageView>(R.id.avatarImageView).setImageResource(R.drawable.user_place)
        } else {
            Glide.with(context).load(item.avatar)
                .placeholder(R.drawable.user_place)
                .error(R.drawable.user_place)
                .into(holder.itemView.findViewById<AppCompatImageView>(R.id.avatarImageView))
        }

    }

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Implemented by the caller to receive the tapped user's item.
     */
    interface OnUserClickListener {
        fun onUserClick(item: SubscriptionUserDataItem)
    }
}
