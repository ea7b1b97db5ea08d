/*
 * Hosts the main screen and wires up its toolbar, a two-stage tip overlay and the actions offered
 * for each app. Creation injects the trackers, loads preferences, builds the layout, handles the
 * launching intent, attaches click handlers, schedules the weekly notification and records session
 * analytics. The tip views share state through the how-to step stored in preferences. Option one
 * sets step 1, after which scheduleMarginUpdate waits 500 ms, shifts contentView right by the
 * MainFragment tab width and reveals option two, which then sets step 2. Both back handling and
 * the tab-width lookup read the first child fragment of the first hosted fragment.
 */
package org.dradavia.myappstimelite.features.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import javax.inject.Inject;

import ads.providers.AdsActivity;
import app.core.analytics.AnalyticsEvent;
import app.core.analytics.firebase.FirebaseEvent;
import app.core.analytics.firebase.FirebaseTracker;
import app.core.analytics.yandex.YandexTracker;
import app.init.AppPreferences;
import app.stats.model.StatPeriod;
import app.common.base.ui.chooser.ActionListener;
import app.ui.notifications.NotificationFragment;

import org.dradavia.myappstimelite.R;
import org.dradavia.myappstimelite.app.MyAppsTimeApplication;
import org.dradavia.myappstimelite.features.DetailsActivity;

public class MainActivity extends AdsActivity implements ActionListener {

    @Inject
    public YandexTracker analyticsTracker;

    @Inject
    public FirebaseTracker firebaseTracker;

    public Toolbar toolbar;
    /**
     * Bound to the main looper, so delayed margin updates run on the UI thread whichever thread
     * posts them.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public ViewGroup optionOneView;
    public View tipView;
    public ViewGroup optionTwoView;
    public View contentView;

    /**
     * Assigned in onCreate before onNewIntent is called there, since onNewIntent writes the stats
     * period through it.
     */
    public AppPreferences preferences;

    /**
     * Step 1 is the value scheduleMarginUpdate requires, so it is saved before scheduling, and the
     * status bar returns to transparent as the tip view disappears.
     */
    private void onOptionOneClicked(View v) {
        MyAppsTimeApplication.instance.getPreferences().setHowToStep(1);
        setTransparentStatusBar();
        optionOneView.setVisibility(View.GONE);
        scheduleMarginUpdate();
    }

    /**
     * Forwards to optionOneView's listener, so tapping the delete icon and tapping the view follow
     * the same path.
     */
    private void onOptionOneIconClicked(View v) {
        optionOneView.callOnClick();
    }

    /**
     * Setting step 2 stops later onResume calls from reapplying the margin, because
     * scheduleMarginUpdate only proceeds at step 1.
     */
    private void onOptionTwoClicked(View v) {
        MyAppsTimeApplication.instance.getPreferences().setHowToStep(2);
        setTransparentStatusBar();
        optionTwoView.setVisibility(View.GONE);
    }

    /**
     * Forwards to optionTwoView's listener, so the icon and the view share one handler.
     */
    private void onOptionTwoIconClicked(View v) {
        optionTwoView.callOnClick();
    }

    /**
     * Runs from the handler. It does nothing when no MainFragment is current or getTabWidth
     * returns -1; otherwise a width of 240, for example, becomes contentView's left margin.
     */
    private void restoreFragmentMargin() {
        MainFragment mainFragment = findMainFragment();
        if (mainFragment != null) {
            int width = mainFragment.getTabWidth();
            if (width != -1) {
                applyLeftMargin(width);
            }
        }
    }

    /**
     * Opens the system details page for the package through a package: URI; if no activity handles
     * that, it falls back to the general application list, which takes no package.
     */
    public final void openAppSettings(String packageName) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + packageName);
            intent.setData(uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * session_start is skipped when the logout relaunch from SettingsActivity sets
     * extra_is_logout. first_open is tracked only while isFirstRun is true, and the flag is
     * cleared right after, so later launches skip it.
     */
    public final void trackSessionStart() {
        if (!getIntent().getBooleanExtra("extra_is_logout", false)) {
            analyticsTracker.track(new AnalyticsEvent("session_start"));
        }

        if (MyAppsTimeApplication.instance.getPreferences().isFirstRun()) {
            analyticsTracker.track(new AnalyticsEvent("first_open"));
            MyAppsTimeApplication.instance.getPreferences().setFirstRun(false);
        }
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint the status bar itself, so the
     * transparent colour shows the gradient set as the window background.
     */
    public void setTransparentStatusBar() {
        Window window = this.getWindow();

        Drawable background = getResources().getDrawable(R.drawable.gradient);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        window.setBackgroundDrawable(background);
    }

    /**
     * Also turns the status bar gray and reveals option two; the cast requires contentView's
     * layout params to be ConstraintLayout ones, or a ClassCastException is thrown.
     */
    public final void applyLeftMargin(int width) {
        Window window = this.getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.gray_700));

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentView.getLayoutParams();
        layoutParams.leftMargin = width;
        contentView.setLayoutParams(layoutParams);
        optionTwoView.setVisibility(View.VISIBLE);
    }

    /**
     * which is the chosen action index: 0 launches the app, 1 opens DetailsActivity with
     * package_name, and 2 opens system settings; any other value does nothing.
     */
    @Override
    public void onActionSelected(int which, String packageName) {
        switch (which) {
            case 0:
                // Null when the package has no launchable entry point, which the else branch
                // reports with the same toast.
                Intent i = getPackageManager().getLaunchIntentForPackage(packageName);
                if (i != null) {
                    try {
                        //activity exists and can be launched
                        startActivity(i);
                    } catch (Exception ex) {
                        //makes toast if the activity doesn't exist
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_start_failed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    //executed if in which package explorer touched app doesn't exist
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_start_failed), Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                Intent intent = new Intent(MainActivity.this, DetailsActivity.class);
                intent.putExtra("package_name", packageName);
                startActivity(intent);
                break;
            case 2:
                openAppSettings(packageName);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Defaults to true so back still works when the fragment lookup fails; for example, an
        // empty fragment list throws IndexOutOfBoundsException, which is swallowed.
        boolean canGoBack = true;

        try {
            Fragment navHostFragment = getSupportFragmentManager().getFragments().get(0);
            // The first child of the first hosted fragment is treated as the current screen, and
            // only a MainFragment can veto leaving.
            Fragment currentFragment = navHostFragment.getChildFragmentManager().getFragments().get(0);
            if (currentFragment instanceof MainFragment) {
                canGoBack = ((MainFragment) currentFragment).canGoBack();
            }
        } catch (Exception e) {
        }

        if (canGoBack) {
            super.onBackPressed();
            // The activity is finished after the default back handling, whatever that handling
            // did.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before onNewIntent below, which uses firebaseTracker.
        MyAppsTimeApplication.component.injectMainActivity(this);
        ((MyAppsTimeApplication) getApplication()).repositories.init();
        // Crash collection is switched on every time the main screen is created.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        preferences = ((MyAppsTimeApplication) getApplication()).getPreferences();

        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTransparentStatusBar();
        // The launching intent is handled here because the system calls onNewIntent only for
        // intents delivered to an existing instance.
        if (getIntent() != null) {
            onNewIntent(getIntent());
        }

        optionOneView = findViewById(R.id.option_one_view);
        tipView = findViewById(R.id.tip_view);
        optionOneView.setOnClickListener(this::onOptionOneClicked);
        findViewById(R.id.option_one_delete_icon).setOnClickListener(this::onOptionOneIconClicked);

        optionTwoView = findViewById(R.id.option_two_view);
        contentView = findViewById(R.id.content_view);
        optionTwoView.setOnClickListener(this::onOptionTwoClicked);
        findViewById(R.id.option_two_delete_icon).setOnClickListener(this::onOptionTwoIconClicked);

        NotificationFragment.Companion.scheduleWeeklyNotification(this);

        // Runs last, once injection and preferences are ready.
        trackSessionStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent, which trackSessionStart reads, keeps returning
        // the launching intent.
        super.onNewIntent(intent);
        // A missing extra yields 0, which does not match, so ordinary launches change nothing.
        int notificationId = intent.getIntExtra("appstime_notifications", 0);
        // opened from the weekly notification
        if (notificationId == 7) {
            // The stored stats period is switched to weekly before the open is tracked.
            preferences.setStatsPeriod(StatPeriod.WEEK.getCode());
            firebaseTracker.track(new FirebaseEvent("weekly_notification_open"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-queues the margin update on every return to the screen while the step is still 1.
        scheduleMarginUpdate();
    }


    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    public String getToolbarTitle() {
        return toolbar.getTitle().toString();
    }

    public void clearNavigationIcon() {
        toolbar.setNavigationIcon(null);
    }

    /**
     * Requires both a stored token and step 1; repeated calls each queue a run, and each run
     * reapplies the same margin.
     */
    public final void scheduleMarginUpdate() {
        if (!MyAppsTimeApplication.Companion.hasToken()) return;
        if (MyAppsTimeApplication.instance.getPreferences().getHowToStep() != 1) return;

        handler.postDelayed(this::restoreFragmentMargin, 500);
    }

    /**
     * Returns null when either fragment level is empty or the current fragment is not a
     * MainFragment, because lookup errors are swallowed.
     */
    public final MainFragment findMainFragment() {
        MainFragment mainFragment = null;
        try {
            Fragment navHostFragment = getSupportFragmentManager().getFragments().get(0);
            Fragment currentFragment = navHostFragment.getChildFragmentManager().getFragments().get(0);
            if (currentFragment instanceof MainFragment) {
                mainFragment = (MainFragment) currentFragment;
            }
        } catch (Exception ignored) {}

        return mainFragment;
    }
}
