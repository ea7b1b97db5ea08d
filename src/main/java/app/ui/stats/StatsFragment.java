/*
 * Shows app usage totals for a chosen period in a list, with a popup filter for switching between
 * day, yesterday, week, month and year. The period is restored from AppPreferences at start, and
 * each new choice is saved back. refreshList runs a LoadStatsTask that queries a UsageStatsSource
 * off the main thread, builds a StatsAdapter and installs it in the list. After a load,
 * sendPeriodAnalytics reports a pending filter change. Loads are cancelled in onStop and restarted
 * in onResume, and the trackers are injected in onCreate.
 */
package app.ui.stats;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.ui.base.AdsCallback;
import app.ui.base.BaseAdsFragment;
import ui.dialog.ChoiceDialogArgs;
import app.core.AppLog;
import app.core.TimeUtils;
import app.core.analytics.AnalyticsEvent;
import app.core.analytics.firebase.FirebaseTracker;
import app.core.analytics.yandex.YandexEvent;
import app.core.analytics.yandex.YandexTracker;
import app.core.session.ScreenshotKt;
import app.init.AppPreferences;
import app.ui.AppChooserDialog;
import app.ui.notifications.NotificationFragment;
import app.share.ShareIntents;
import app.usage.UsageStatsLoader;
import app.usage.UsageStatsSource;
import app.stats.model.StatEntry;
import app.stats.model.StatPeriod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dradavia.myappstimelite.R;
import org.dradavia.myappstimelite.app.MyAppsTimeApplication;
import org.dradavia.myappstimelite.features.main.MainActivity;
import org.dradavia.myappstimelite.features.settings.SettingsActivity;

public class StatsFragment extends BaseAdsFragment implements AdsCallback {
    public StatPeriod period;
    public TextView periodLabel;
    public PopupWindow filterPopup;
    public ListView listView;
    public TextView emptyText;
    public ProgressBar progressBar;
    /**
     * Set by selectPeriod and cleared by sendPeriodAnalytics, so each filter choice is reported
     * once, by the first load that finishes after it.
     */
    public boolean filterChanged;
    public AppPreferences preferences;

    /**
     * Both records and adapter are written on the background thread in doInBackground, then read
     * on the main thread in onPostExecute and the item click listener.
     */
    public List<StatEntry> records;
    public StatsAdapter adapter;
    public UsageStatsSource statsRepository;
    /**
     * Holds the latest load so that cancelLoad can stop it and onResume can see whether it was
     * cancelled.
     */
    public LoadStatsTask loadTask;

    public FirebaseTracker firebaseTracker;

    public YandexTracker analytics;

    /**
     * Colours every child of the popup list bold for the chosen position and light for the others,
     * then applies the period and closes the popup.
     */
    private void onFilterSelected(ArrayAdapter adapter, AdapterView adapterView, View view, int position, long id) {
        for (int i = 0; i < adapter.getCount(); i++) {

            if (position == i) {
                ((TextView) adapterView.getChildAt(i)).setTextColor(getResources().getColor(R.color.text_color_bold));
            } else {
                ((TextView) adapterView.getChildAt(i)).setTextColor(getResources().getColor(R.color.text_color_light));
            }
        }
        selectPeriod(position);
        filterPopup.dismiss();
    }

    /**
     * Any running load is cancelled first so that its onPostExecute is skipped. The new task is
     * handed the current period, so period must already be set when this is called.
     */
    public final void refreshList() {
        AppLog.debug("Stats - refreshList()");
        cancelLoad();

        loadTask = new LoadStatsTask(getContext());
        loadTask.execute(period);
    }

    /**
     * Acts only after a user choice and sends one event for each handled period. For year, it
     * attaches the formatted total from the first record when that record carries the marker
     * title, and sends nothing otherwise. YEAR2020, YEAR2021 and any other period reach default
     * and send nothing, but the flag is still cleared.
     */
    public final void sendPeriodAnalytics() {
        if (filterChanged) {
            switch (period) {
                case DAY:
                    analytics.track(new AnalyticsEvent("today_filter"));
                    break;
                case YESTERDAY:
                    analytics.track(new AnalyticsEvent("yesterday_filter"));
                    break;
                case WEEK:
                    analytics.track(new AnalyticsEvent("week_filter"));
                    break;
                case MONTH:
                    analytics.track(new AnalyticsEvent("month_filter"));
                    break;
                case YEAR:
                    // The first entry with this title holds the total time
                    if (!records.isEmpty())
                        if (records.get(0).getTitle().equals("10aa4948-9b37-4f69-92f1-82f58f635da6")) {
                            String time = TimeUtils.formatDurationString(Long.toString(records.get(0).getTime()), requireActivity());
                            Map<String, String> map = new HashMap<>();
                            map.put("time", time);
                            AnalyticsEvent yearFilter = new AnalyticsEvent("year_filter", map);
                            analytics.track(yearFilter);
                        }
                    break;
                default:
                    break;
            }
            filterChanged = false;
        }
    }

    /**
     * Maps each period to its label string; a period with no case leaves the label text as it was.
     */
    public final void updatePeriodLabel(StatPeriod period) {
        switch (period) {
            case DAY:
                periodLabel.setText(getResources().getString(R.string.day));
                break;
            case YESTERDAY:
                periodLabel.setText(getResources().getString(R.string.yerterday));
                break;
            case WEEK:
                periodLabel.setText(getResources().getString(R.string.week));
                break;
            case MONTH:
                periodLabel.setText(getResources().getString(R.string.month));
                break;
            case YEAR:
                periodLabel.setText(getResources().getString(R.string.year));
                break;
            case YEAR2020:
            periodLabel.setText(getResources().getString(R.string.year2020));
            break;
            case YEAR2021:
                periodLabel.setText(getResources().getString(R.string.year2021));
                break;
        }
    }

    /**
     * The popup and its list are built on the first tap and reused afterwards, so the click
     * listener captures one ArrayAdapter for good. The width is 200dp converted to pixels, and the
     * popup drops down below the period label.
     */
    public final void showFilterPopup(View v) {
        if (filterPopup == null) {
            View contentView = getLayoutInflater().inflate(R.layout.popup_filter, null, false);
            ListView listView = contentView.findViewById(R.id.popup_list);
            final ArrayAdapter adapter = new ArrayAdapter<>(getContext(), R.layout.list_item_filter, getResources().getStringArray(R.array.stats_filter));
            listView.setAdapter(adapter);

            listView.setOnItemClickListener((adapterView, view, position, id) -> onFilterSelected(adapter, adapterView, view, position, id));
            filterPopup = new PopupWindow(contentView, dpToPx(200), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }

        filterPopup.showAsDropDown(periodLabel, 0, 0);
    }

    /**
     * cancel(false) lets doInBackground run to the end but stops onPostExecute from being called.
     * Only a running task is cancelled; a pending or finished one is left alone.
     */
    public final void cancelLoad() {
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(false);
        }
    }

    /**
     * Restores the saved period and turns YEAR2021 into YEAR. Only month and year load here. Day,
     * yesterday and week load in onResume, which runs after this, so each period loads once at
     * start.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        period = StatPeriod.fromCode(preferences.getStatsPeriod());
        if (period == StatPeriod.YEAR2021) period = StatPeriod.YEAR;
        // Must exist before refreshList, because a null source makes the task show an empty list.
        statsRepository = new UsageStatsLoader(getContext());
        if (period == StatPeriod.MONTH || period == StatPeriod.YEAR || period == StatPeriod.YEAR2020|| period == StatPeriod.YEAR2021) {
            refreshList();

        }
        updatePeriodLabel(period);
    }

    /**
     * Injection fills firebaseTracker and analytics before any load or menu action can use them.
     * preferences is needed later by onActivityCreated, selectPeriod and onDetach.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyAppsTimeApplication.component.injectStatsFragment(this);
        preferences = getApp().getPreferences();
        setHasOptionsMenu(true);

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_appstats;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.stats_fragment_menu, menu);
    }

    /**
     * Writing DAY here means a fragment created later starts on day instead of the last chosen
     * period.
     */
    @Override
    public void onDetach() {

        preferences.setStatsPeriod(StatPeriod.DAY.getCode());

        super.onDetach();
    }

    /**
     * Sharing is ignored while the progress bar is visible, that is, while a load is running. The
     * host activity must be a MainActivity for the screenshot cast to succeed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            analytics.track(new YandexEvent("settings_open"));
            startActivity(new Intent(getActivity(), SettingsActivity.class));
            return true;
        } else if (progressBar.getVisibility() != View.VISIBLE && item.getItemId() == R.id.menu_share_stats) {
            analytics.track(new YandexEvent("share_mystat"));
            Uri screenshot = ScreenshotKt.takeScreenshot((MainActivity) getActivity());
            Intent shareIntent = ShareIntents.Companion.createShareImageIntent(requireContext(), screenshot);
            startActivity(shareIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Day, yesterday and week reload on every resume. Month and year keep the last list unless
     * their load was cancelled.
     */
    @Override
    public void onResume() {
        super.onResume();

        // A load that onStop cancelled is started again, whatever the period.
        if (period == StatPeriod.DAY || period == StatPeriod.YESTERDAY || period == StatPeriod.WEEK
                || (loadTask != null && loadTask.isCancelled())) {
            refreshList();
        }

    }

    /**
     * Because the load is cancelled here, its onPostExecute won't update views after the fragment
     * has stopped. onResume sees isCancelled and starts the load again.
     */
    @Override
    public void onStop() {
        super.onStop();

        cancelLoad();

    }

    /**
     * Views are looked up here, and LoadStatsTask relies on them. onActivityCreated, which can
     * start the first load, runs after this method.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = view.findViewById(R.id.progress);
        periodLabel = view.findViewById(R.id.period);
        emptyText = view.findViewById(R.id.empty_text);

        listView = view.findViewById(R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        periodLabel.setOnClickListener(v -> showFilterPopup(v));

    }

    /**
     * Position follows the order of R.array.stats_filter used by the popup: 0 is day, 1 yesterday,
     * 2 week, 3 month, 4 year and 5 YEAR2021. Each case saves the period and reloads, and any
     * other position only calls stop(). filterChanged is set even in that case. A saved YEAR2021
     * is read back as YEAR in onActivityCreated.
     */
    public final void selectPeriod(int position) {
        filterChanged = true;
        switch (position) {
            case 0:
                stop();
                period = StatPeriod.DAY;
                updatePeriodLabel(period);
                preferences.setStatsPeriod(period.getCode());
                refreshList();

                break;
            case 1:
                stop();
                period = StatPeriod.YESTERDAY;
                updatePeriodLabel(period);
                preferences.setStatsPeriod(period.getCode());
                refreshList();

                break;
            case 2:
                stop();
                period = StatPeriod.WEEK;
                updatePeriodLabel(period);
                preferences.setStatsPeriod(period.getCode());
                refreshList();

                break;
            case 3:
                // Month calls show() where the other periods call stop().
                show();

                period = StatPeriod.MONTH;
                updatePeriodLabel(period);
                preferences.setStatsPeriod(period.getCode());
                refreshList();

                break;
            case 4:
                stop();

                period = StatPeriod.YEAR;
                updatePeriodLabel(period);
                preferences.setStatsPeriod(period.getCode());
                refreshList();

                break;
            case 5:
                stop();

                period = StatPeriod.YEAR2021;
                updatePeriodLabel(period);
                preferences.setStatsPeriod(period.getCode());
                refreshList();

                break;
            default:
                stop();
                break;
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, using the system display
     * density. For example, 5dp at density 1.5 gives 7.5 + 0.5 = 8 pixels.
     */
    public final int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Marker rows (view type 1) are ignored. Any other row opens an AppChooserDialog built from
     * its entry, but only while instance state isn't saved, because showing a fragment after
     * onSaveInstanceState throws.
     */
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (adapter.getItemViewType(position) == 1) {
                return;
            }

            StatEntry object = adapter.getItem(position);
            Bundle arguments = ChoiceDialogArgs.createOptionsBundle(getResources(), object);

            if (!isInstanceStateSaved()) {
                AppChooserDialog chooserFragment = new AppChooserDialog();
                chooserFragment.setArguments(arguments);
                chooserFragment.show(getFragmentManager(), "chooserFragment");
            }
        }
    };

    @Override
    public void onAdsReady() {

    }

    /**
     * Runs one query per execute. onPreExecute clears the list and shows progress, doInBackground
     * queries the source and builds the adapter off the main thread, and onPostExecute installs
     * the adapter and shows either the list or the empty text.
     */
    public class LoadStatsTask extends AsyncTask<StatPeriod, Void, Void> {
        public final Context context;
        public StatPeriod period;

        public LoadStatsTask(Context context) {
            this.context = context;
        }

        @Override
        public void onPreExecute() {

            listView.setAdapter(null);
            emptyText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        public Void doInBackground(StatPeriod... params) {
            // Only the first parameter is read, and refreshList always passes exactly one period.
            period = params[0];

            if (statsRepository != null)
                records = statsRepository.queryStats(period, true);
            else
                records = new ArrayList<>();

            // The adapter is built here but attached to the list only in onPostExecute, on the
            // main thread.
            adapter = new StatsAdapter(context, records, period);

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Analytics runs while records still holds this load's result, so the year event reads
            // the current total.
            sendPeriodAnalytics();
            progressBar.setVisibility(View.GONE);

            listView.setAdapter(adapter);

            // A single record is treated the same as none and shows the empty text.
            if (records.size() > 1) {
                listView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);


                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                // Scheduling depends only on whether the "stats period" key is absent from the
                // default shared preferences.
                if (!pref.contains("stats period")) {
                    Log.d("StatsFragment", "OnPostExecute, schedulingNotification");
                    firebaseTracker.track(new AnalyticsEvent("usage_on"));
                    NotificationFragment.Companion.scheduleWeeklyNotification(requireContext());
                }

            } else {


                // Yesterday has its own empty message, and every other period shares the generic
                // one.
                if (period.equals(StatPeriod.YESTERDAY)) emptyText.setText(getString(R.string.no_stats_yesterday));
                else emptyText.setText(getString(R.string.no_stats_found));
                listView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }

        }
    }

}
