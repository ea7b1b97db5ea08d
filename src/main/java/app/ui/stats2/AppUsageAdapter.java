/*
 * Shows a list of StatEntry rows in a RecyclerView, each with an icon, a title and a formatted
 * usage time, and reports row taps by position to an optional ItemClickListener. The list is
 * replaced as a whole through setApps. Each bound row reads its entry by adapter position, so
 * getApp, onBindViewHolder and the click callback all index the same apps list.
 */
package app.ui.stats2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.core.TimeUtils;
import app.stats.model.StatEntry;

import org.dradavia.myappstimelite.R;

public class AppUsageAdapter extends RecyclerView.Adapter<AppUsageAdapter.AppViewHolder> {
    public Context context = null;
    public LayoutInflater inflater;
    /**
     * The adapter owns this list: setApps adds the caller's entries into it instead of keeping the
     * caller's list.
     */
    public List<StatEntry> apps = new ArrayList<>();
    public ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public AppUsageAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public StatEntry getApp(int position) {
        return apps.get(position);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_top_app_v2, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AppUsageAdapter.AppViewHolder holder, int position) {
        holder.bind(apps.get(position), position);
    }

    /**
     * Drops duplicates. An entry already present by its equals is skipped, so [a, b, a] yields two
     * rows and two insert notifications.
     */
    public void setApps(List<StatEntry> apps) {
        this.apps.clear();
        notifyDataSetChanged();
        for (StatEntry app : apps) {
            if (!this.apps.contains(app)) {
                this.apps.add(app);
                notifyItemInserted(this.apps.size() - 1);
            }
        }
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an entry's id changes whenever rows shift.
        return position;
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView timeView;

        public AppViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_item_icon);
            nameView = itemView.findViewById(R.id.tv_name);
            timeView = itemView.findViewById(R.id.tv_time);
        }

        private void onItemClicked(int position, View view) {
            if (listener != null)
                listener.onItemClick(position);
        }

        public void bind(StatEntry app, int position) {
            iconView.setImageDrawable(app.getIcon());
            nameView.setText(app.getTitle());

            // Rows whose title equals the placeholder string show an empty time. All other rows
            // show getTime converted to a string and formatted by TimeUtils.
            if (!app.getTitle().equals(context.getResources().getString(R.string.add_app_placeholder))) {
                // placeholder entries have no usage time to show
                String time = TimeUtils.formatDurationString(Long.toString(app.getTime()), context);
                timeView.setText(time);
            } else {
                timeView.setText("");
            }
            // The lambda captures the position given at bind time, and that position is what the
            // listener receives.
            itemView.setOnClickListener(view -> onItemClicked(position, view));
        }
    }
}
