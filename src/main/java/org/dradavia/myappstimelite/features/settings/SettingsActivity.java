/*
 * Shows the settings list and routes each row to an analytics event plus an action: sharing,
 * rating in the store, emailing, a notifications screen, or logging out. The notifications screen
 * replaces the list inside a fragment container and is pushed on the back stack, and the back
 * paths restore the list and pop it. Logout clears sign-in, the token, user data and scheduled
 * sends, then restarts MainActivity in a fresh task.
 */
package org.dradavia.myappstimelite.features.settings;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import javax.inject.Inject;

import app.core.MediaHelper;
import app.core.SendStatScheduler;
import app.core.analytics.AnalyticsEvent;
import app.core.analytics.yandex.YandexTracker;
import app.share.ShareIntents;
import app.ui.notifications.NotificationFragment;

import org.dradavia.myappstimelite.R;
import org.dradavia.myappstimelite.app.MyAppsTimeApplication;
import org.dradavia.myappstimelite.features.main.MainActivity;

public class SettingsActivity extends AppCompatActivity {

    @Inject
    public SendStatScheduler sendStatScheduler;

    @Inject
    public YandexTracker analyticsTracker;

    public GoogleSignInClient googleSignInClient;

    public FragmentContainerView fragmentContainer;
    public ConstraintLayout settingsListContainer;

    /**
     * Injection runs in the constructor, so both injected fields are set before onCreate or any
     * click handler uses them.
     */
    public SettingsActivity() {
        MyAppsTimeApplication.component.injectSettingsActivity(this);
    }

    /**
     * Local state is wiped and scheduled sends are cancelled before MainActivity starts. The flags
     * drop every existing activity in the task, and extra_is_logout makes MainActivity skip its
     * session_start event.
     */
    private void onLogoutClicked(View v) {
        analyticsTracker.track(new AnalyticsEvent("logout_settings"));
        googleSignInClient.signOut();
        MyAppsTimeApplication.instance.getPreferences().setToken("");
        MyAppsTimeApplication.instance.clearUserData();
        sendStatScheduler.cancelAll();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("extra_is_logout", true);
        startActivity(intent);
        finish();
        Toast.makeText(this, R.string.successful_logout, Toast.LENGTH_SHORT).show();

    }

    private void onShareClicked(View v) {
        analyticsTracker.track(new AnalyticsEvent("share_app_settings"));
        Intent intent = ShareIntents.Companion.createShareTextIntent(this);
        startActivity(intent);
    }

    private void onRateClicked(View v) {
        analyticsTracker.track(new AnalyticsEvent("rate_us_settings"));
        openStorePage();
    }

    private void onWriteClicked(View v) {
        analyticsTracker.track(new AnalyticsEvent("write_us_settings"));
        Intent intent = ShareIntents.Companion.createEmailIntent(this);
        startActivity(intent);
    }

    private void onNotificationsClicked(View v) {
        analyticsTracker.track(new AnalyticsEvent("notifications_settings"));
        showNotificationsFragment();
    }

    /**
     * Swapping visibility hides the list while the fragment shows, and addToBackStack gives
     * onBackPressed a back stack entry to detect and undo.
     */
    public final void showNotificationsFragment() {
        settingsListContainer.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new NotificationFragment()).addToBackStack(null).commit();
    }

    public final void openStorePage() {
        MediaHelper.Companion.openPlayStore(this, getPackageName());
    }

    /**
     * Same as MainActivity's version: the flag lets the window draw the transparent status bar
     * over the gradient background.
     */
    public void setTransparentStatusBar() {
        Window window = this.getWindow();

        Drawable background = getResources().getDrawable(R.drawable.gradient);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        window.setBackgroundDrawable(background);
    }

    /**
     * With a fragment on the back stack, it restores the list, pops synchronously so the count
     * updates at once, and resets the title to settings; otherwise the default handling closes the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            settingsListContainer.setVisibility(View.VISIBLE);
            fragmentContainer.setVisibility(View.GONE);
            getSupportFragmentManager().popBackStackImmediate();
            getSupportActionBar().setTitle(R.string.settings);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // The client built here is the one onLogoutClicked signs out.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder()
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);

        setTransparentStatusBar();
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The chevron acts as the home button, which onOptionsItemSelected routes to
        // onBackPressed.
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left);
        setSupportActionBar(toolbar);

        settingsListContainer = findViewById(R.id.settings_list_container);
        fragmentContainer = findViewById(R.id.fragment_container);
        // A recreated screen gets its notifications fragment back from the back stack, so it is shown.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            settingsListContainer.setVisibility(View.GONE);
            fragmentContainer.setVisibility(View.VISIBLE);
        }

        LinearLayout shareItem = findViewById(R.id.share_item);
        LinearLayout rateItem = findViewById(R.id.rate_item);
        LinearLayout writeItem = findViewById(R.id.write_item);
        LinearLayout notificationsItem = findViewById(R.id.notifications_item);
        ConstraintLayout logoutItem = findViewById(R.id.logout_item);

        shareItem.setOnClickListener(this::onShareClicked);
        rateItem.setOnClickListener(this::onRateClicked);
        writeItem.setOnClickListener(this::onWriteClicked);
        notificationsItem.setOnClickListener(this::onNotificationsClicked);
        // Logout is offered only while a token is stored; otherwise the row is hidden and gets no
        // listener.
        if(MyAppsTimeApplication.Companion.hasToken()) {
            logoutItem.setOnClickListener(this::onLogoutClicked);
        } else {
            logoutItem.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed so an open notifications fragment is popped first, and
        // the superclass result is still returned.
        int i = item.getItemId();
        if (i == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
