/*
 * Shows the past week's most-used launchable apps. The one with the largest time fills a header
 * with hours, minutes and seconds, and the rest fill a RecyclerView, padded with placeholder rows
 * up to five entries. onViewCreated builds the adapter and looks up the views, then
 * onActivityCreated creates the UsageStatsLoader and starts LoadAppsTask. The task queries and
 * trims the list off the main thread and stores the results in the shared apps and topApp fields,
 * which onPostExecute then pushes into the views. A share menu action captures a screenshot and
 * hands it to a share intent.
 */
package app.ui.stats2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;
import java.util.List;

import app.share.ShareIntents;
import app.core.InstalledAppFilter;
import app.core.session.ScreenshotKt;
import app.stats.model.StatEntry;
import app.stats.model.StatPeriod;
import app.ui.AppChooserDialog;
import app.ui.base.AdsCallback;
import app.ui.base.BaseFragment;
import ui.dialog.ChoiceDialogArgs;
import app.usage.UsageStatsLoader;
import app.usage.UsageStatsSource;

import org.dradavia.myappstimelite.R;
import org.dradavia.myappstimelite.features.main.MainActivity;

public class AppUsageFragment extends BaseFragment implements AdsCallback{
    public AppUsageAdapter adapter;
    public UsageStatsSource usageSource;
    public List<StatEntry> apps;
    public StatEntry topApp;

    public ImageView iconView;
    public TextView nameView;
    public TextView hoursValue;
    public TextView minutesValue;
    public TextView secondsValue;
    public TextView hoursLabel;
    public TextView minutesLabel;
    public TextView secondsLabel;

    public RecyclerView recyclerView;
    public ProgressBar progressBar;

    public LoadAppsTask loadTask;

    public AppUsageAdapter.ItemClickListener listener;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_usage_stats_v2;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        adapter = new AppUsageAdapter(requireContext());
        recyclerView = view.findViewById(R.id.rv_apps);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        progressBar = view.findViewById(R.id.progress);
        iconView = view.findViewById(R.id.iv_icon);
        nameView = view.findViewById(R.id.tv_app_name);
        hoursValue = view.findViewById(R.id.tv_hours);
        minutesValue = view.findViewById(R.id.tv_minutes);
        secondsValue = view.findViewById(R.id.tv_secs);
        hoursLabel = view.findViewById(R.id.tv_hours_label);
        minutesLabel = view.findViewById(R.id.tv_minutes_label);
        secondsLabel = view.findViewById(R.id.tv_secs_label);
    }

    @Override
    public void onAdsReady() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // usageSource must be set before loadApps, because the task's background step calls it.
        usageSource = new UsageStatsLoader(getContext());
        loadApps();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_stats_v2, menu);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadTask != null) {
            // cancel(false) lets a running doInBackground finish, but under AsyncTask rules
            // onPostExecute then does not run, so the views are not touched after detach.
            loadTask.cancel(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While loading is in progress, every menu item falls through to the default handling, so
        // share does nothing until the list is shown.
        if (progressBar.getVisibility() == View.VISIBLE)
            return super.onOptionsItemSelected(item);

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_share:
                MainActivity activity = (MainActivity) getActivity();
                Uri shot = ScreenshotKt.takeScreenshot(activity);
                Intent intent = ShareIntents.Companion.createShareImageIntent(requireContext(), shot);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public final void loadApps() {
        loadTask = new LoadAppsTask(getContext());
        loadTask.execute();
    }

    public class LoadAppsTask extends AsyncTask<Void, Void, Void>{
        public final Context context;

        public LoadAppsTask(Context context){
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Asks for at most five week entries with no summary row; the loader returns them
            // sorted by time, largest first.
            apps = usageSource.queryStatsWithLimit(StatPeriod.WEEK, 5, false);

            Iterator<StatEntry> iterator = apps.iterator();
            PackageManager pm = context.getPackageManager();
            while(iterator.hasNext()) {
                StatEntry statEntry = iterator.next();
                // Entries for packages that cannot be launched are removed, which can leave fewer
                // than five.
                if (InstalledAppFilter.Companion.isNotLaunchable(pm, statEntry.getPackageName()))
                    iterator.remove();
            }

            // Example: with three launchable apps left, fillPlaceholders adds two, giving five
            // entries.
            if (apps.size() < 5) {
                fillPlaceholders(apps);
            }

            // Picks the entry with the largest time. If no entry has a positive time, nothing
            // moves to the header and all five stay in the list.
            StatEntry topApp = findAppWithMaxTime(apps);
            if (topApp != null) {
                // The header entry leaves the list, so with five entries the RecyclerView shows
                // the other four.
                apps.remove(topApp);
                AppUsageFragment.this.topApp = topApp;
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // This runs on the main thread after doInBackground, so the apps and topApp values
            // written there are visible here.
            adapter.setApps(apps);
            progressBar.setVisibility(View.GONE);

            if (topApp != null) {
                iconView.setImageDrawable(topApp.getIcon());
                nameView.setText(topApp.getTitle());
                // getTime is treated as seconds: 3725 gives hours 1, minutes 2 and seconds 5.
                long appTotalSecs = topApp.getTime();
                long hours = appTotalSecs / 3600;
                long minutes = (appTotalSecs % 3600) / 60;
                long seconds = appTotalSecs % 60;

                // Parts equal to zero are drawn in gray; for 3600, both minutes and seconds turn
                // gray.
                int gray = getResources().getColor(R.color.anywhere_light_gray);
                if (hours == 0) {
                    hoursLabel.setTextColor(gray);
                    hoursValue.setTextColor(gray);
                }

                if (minutes == 0) {
                    minutesLabel.setTextColor(gray);
                    minutesValue.setTextColor(gray);
                }

                if (seconds == 0) {
                    secondsLabel.setTextColor(gray);
                    secondsValue.setTextColor(gray);
                }

                hoursValue.setText(formatTimePart(hours));
                minutesValue.setText(formatTimePart(minutes));
                secondsValue.setText(formatTimePart(seconds));
            }

            // A listener already stored in the field is kept. Otherwise, taps open the chooser
            // dialog for the tapped row.
            if (listener == null)
                listener = position -> showAppChooser(position);

            adapter.setListener(listener);
        }

        /**
         * Looks up the tapped entry in the adapter and opens AppChooserDialog with options built
         * from that entry. Entries without a package name are ignored, and placeholders never get
         * one set here. The dialog is shown only while the fragment state is not saved, because
         * showing it commits a fragment transaction, and a commit after onSaveInstanceState
         * throws.
         */
        private void showAppChooser(int position) {
            StatEntry app = adapter.getApp(position);
            if (app.getPackageName() == null)
                return;

            Bundle params = ChoiceDialogArgs.createOptionsBundle(getResources(), app);
            if (!isStateSaved()) {
                AppChooserDialog dialog = new AppChooserDialog();
                dialog.setArguments(params);
                dialog.show(getFragmentManager(),"chooserFragment");
            }
        }

        public final void fillPlaceholders(List<StatEntry> apps) {
            // delta is how many rows are missing to reach five; for two entries it is three.
            int delta = 5 - apps.size();
            for (int i = 0; i < delta; i++) {
                StatEntry statEntry = new StatEntry();
                // A placeholder carries only an icon and the placeholder title, and the adapter
                // matches that title to hide the time.
                statEntry.setIcon(context.getResources().getDrawable(R.drawable.ic_add_app));
                statEntry.setTitle(context.getResources().getString(R.string.add_app_placeholder));

                apps.add(statEntry);
            }
        }

        /**
         * Returns the first entry with the largest strictly positive time. It returns null when
         * the list is empty or every time is zero or less. Equal times keep the earlier entry
         * because the comparison is strict.
         */
        public final StatEntry findAppWithMaxTime(List<StatEntry> apps) {
            Log.d("TEST_LOG", "findAppWithMaxTime: " + apps);
            long maxTime = 0;
            StatEntry result = null;

            for (StatEntry app : apps) {
                if (maxTime < app.getTime()){
                    Log.d("TEST_LOG", "findAppWithMaxTime: max " + maxTime + " app " + app);
                    maxTime = app.getTime();
                    result = app;
                }
            }

            Log.d("TEST_LOG", "findAppWithMaxTime: result " + result);
            return result;
        }

        /**
         * Pads single digits with a leading zero: 7 becomes "07", while 42 and 125 are printed as
         * they are.
         */
        public final String formatTimePart(long time) {
            StringBuilder builder = new StringBuilder();
            if (time <= 9)
                builder.append("0");

            return builder.append(time).toString();
        }
    }
}
