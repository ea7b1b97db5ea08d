/*
 * Binds a list of apps to checkbox rows and records each row's checked state in a map keyed by
 * package name, so a choice follows the app rather than the recycled view. The row's click area
 * and the checkbox both write to that map, and every bind reads it back.
 */
package app.ui.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.model.AppItem

/**
 * When checkedApps is null, no choice is stored and every row binds unchecked.
 */
class AppListAdapter(
        private val items: List<AppItem>,
        private val checkedApps: HashMap<String, Boolean>? = HashMap()
) : RecyclerView.Adapter<AppListAdapter.AppViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
        return AppViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<AppCompatTextView>(R.id.appNameTextView).text = item.appName
        holder.itemView.findViewById<AppCompatImageView>(R.id.imageView).setImageDrawable(item.icon)
        val checkBox: CheckBox = holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkBox)
        // A package missing from the map counts as unchecked. Because this runs on every bind, a
        // recycled row never keeps the previous app's state.
        checkBox.isChecked = checkedApps?.get(item.packageName) == true
        holder.itemView.findViewById<FrameLayout>(R.id.clickLayout).setOnClickListener { i ->
            val isChecked = !(checkedApps?.get(item.packageName) == true)
            checkedApps?.put(item.packageName, isChecked)
            holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkBox).isChecked = isChecked
        }
        holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkBox).setOnClickListener {
            // A click on the box has already flipped it, so its current state is the value stored.
            checkedApps?.put(item.packageName, holder.itemView.findViewById<AppCompatCheckBox>(R.id.checkBox).isChecked)
        }

        // Only the last row hides its divider, for example position 2 of 3 items. INVISIBLE keeps
        // the row's height unchanged.
        holder.itemView.findViewById<View>(R.id.dividerView).visibility = if (position == items.size - 1) View.INVISIBLE else View.VISIBLE
    }

    class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
