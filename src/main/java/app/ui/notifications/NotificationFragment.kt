/*
 * Screen with a switch for the weekly notification, whose state is kept in preferences. On each
 * view creation and each switch change, scheduleWeeklyNotification reads the stored flag and
 * cancels the existing alarm. If the flag is enabled, it then sets a new alarm that broadcasts to
 * AlarmReceiver.
 */
package app.ui.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import app.init.AppPreferences
import app.ui.base.BaseScreenFragment
import com.google.android.material.switchmaterial.SwitchMaterial
import java.util.Calendar
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.features.settings.SettingsActivity
import org.dradavia.myappstimelite.receivers.AlarmReceiver

class NotificationFragment : BaseScreenFragment() {

    /**
     * Set in onCreate, before onViewCreated reads it.
     */
    lateinit var preferences: AppPreferences

    override fun getLayoutId(): Int {
        return R.layout.fragment_notifications
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (activity as? SettingsActivity)?.supportActionBar?.setTitle(getString(R.string.notifications_text_header))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        preferences = app.preferences
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val isWeekEnabled = preferences.isWeekNotificationEnabled
        view.findViewById<SwitchMaterial>(R.id.weeklySwitch).isChecked = isWeekEnabled
        // Rescheduling on every view creation keeps the alarm in line with the stored flag.
        scheduleWeeklyNotification(requireContext())
        // The listener is attached after the initial isChecked is set, so that assignment does not
        // trigger a reschedule.
        view.findViewById<SwitchMaterial>(R.id.weeklySwitch).setOnCheckedChangeListener { buttonView, isChecked ->
            onWeeklySwitchChanged(buttonView, isChecked)
        }
    }

    private fun onWeeklySwitchChanged(view: CompoundButton, isChecked: Boolean) {
        // Written before scheduling because the scheduler reads the flag from preferences, not
        // from this argument.
        preferences.isWeekNotificationEnabled = isChecked
        scheduleWeeklyNotification(requireContext())
    }

    companion object {
        private const val TAG = "NotificationFragmentCompanion"
        fun getTag(): String {
            return TAG
        }

        fun scheduleWeeklyNotification(context: Context) {
            val app = MyAppsTimeApplication.instance
            val isEnabled = app.preferences.isWeekNotificationEnabled
            Log.d(getTag(), "scheduleNotification, isEnabled: $isEnabled")
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            val intent = Intent(context, AlarmReceiver::class.java)
            // The same request code and intent identify one PendingIntent, so cancel removes
            // whatever an earlier call set, and at most one alarm stays pending.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            alarmManager?.cancel(pendingIntent)

            // Next Sunday at 18:00
            val calendar = Calendar.getInstance().apply {
                set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
                set(Calendar.HOUR_OF_DAY, 18)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // Setting the day of week stays within the current week, so the result can already be
            // past, for example on a Sunday at 19:00. In that case it moves one week ahead.
            if (calendar.timeInMillis < System.currentTimeMillis()) {
                calendar.add(Calendar.WEEK_OF_MONTH, 1)
            }

            val timeInMillis = calendar.timeInMillis
            // When the flag is disabled, the cancel above is the only effect.
            if (isEnabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API 23 the alarm may fire while the device is idle.
                    alarmManager?.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
                } else {
                    alarmManager?.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
                }
            }
        }
    }
}
