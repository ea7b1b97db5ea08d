/*
 * Turns a list of StatEntry records into list rows of two kinds. Ordinary rows show an icon, a
 * title and a formatted duration. Marker rows, recognised by a fixed title string, show only the
 * duration and can't be selected. getView inflates a separate layout for each kind, caches that
 * row's views in a ViewHolder stored as the row's tag, and reuses recycled rows instead of
 * inflating again.
 */
package app.ui.stats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.TimeUtils;
import app.stats.model.StatEntry;
import app.stats.model.StatPeriod;

import java.util.List;

import org.dradavia.myappstimelite.R;

public class StatsAdapter extends BaseAdapter {

    public final Context context;
    public final List<StatEntry> records;
    public LayoutInflater inflater;

    public StatsAdapter(final Context context, final List<StatEntry> records, StatPeriod period) {
        this.context = context;
        this.records = records;

        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public StatEntry getItem(int position) {
        return records.get(position);
    }

    public StatEntry getRecord(int position) {
        return this.getItem(position);
    }

    /**
     * Returning false makes the ListView ask isEnabled for each position, and that is what
     * disables the marker rows.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != 1;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Type 0 is an ordinary row and type 1 a marker row. getViewTypeCount must stay 2 to match,
     * because the list keeps a separate recycling pool for each type.
     */
    @Override
    public int getItemViewType(int position) {
        int itemViewType = 0;
        StatEntry record = getRecord(position);

        // Entries with this title are total rows without an app icon
        if (record.getTitle().equals("10aa4948-9b37-4f69-92f1-82f58f635da6")) {
            itemViewType = 1;
        }

        return itemViewType;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View row;
        ViewHolder holder;

        // A row is inflated only when none is offered for reuse. A recycled row always comes from
        // the same type's pool, so its tag holds a ViewHolder with the fields that type needs.
        if (convertView == null) {

            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (getItemViewType(position) != 1) {
                row = inflater.inflate(R.layout.list_item_stats, parent, false);
                holder = new ViewHolder();

                holder.icon = row.findViewById(R.id.icon);
                holder.title = row.findViewById(R.id.title);
                holder.duration = row.findViewById(R.id.duration);

            } else {
                // A marker-row holder leaves icon and title null, and the bind step below touches
                // only duration for this type.
                row = inflater.inflate(R.layout.list_item_stats_unknown_stat, parent, false);
                holder = new ViewHolder();
                holder.duration = row.findViewById(R.id.duration);

            }
        } else {
            holder = (ViewHolder) convertView.getTag();
            row = convertView;
        }

        StatEntry object = getItem(position);
        // TimeUtils.formatDurationString takes the time as a decimal string, so the long value is
        // converted first.
        String time = Long.toString(object.getTime());
        if (getItemViewType(position) != 1) {
            holder.icon.setImageDrawable(object.getIcon());
            holder.title.setText(object.getTitle());
            holder.duration.setText(TimeUtils.formatDurationString(time,context));

            // The tag is set on every bind so that a freshly inflated row carries its holder the
            // next time it is recycled.
            row.setTag(holder);
        } else {
            holder.duration.setText(TimeUtils.formatDurationString(time,context));

            row.setTag(holder);
        }

        return row;
    }

    public class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView duration;
    }

}
