/*
 * On each alarm, compares this week's total usage time with the value saved at the previous alarm
 * and posts a notification saying how much more or less it is. The work runs in a GlobalScope
 * coroutine. It first reschedules the next weekly notification, then replaces the stored week time
 * with the fresh total. That preference is the only state carried from one alarm to the next. When
 * the stored value is 0, the run only records the total and posts nothing. Tapping the
 * notification opens MainActivity.
 */
package org.dradavia.myappstimelite.receivers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.core.TimeUtils
import app.usage.UsageStatsLoader
import app.stats.model.StatPeriod
import app.ui.notifications.NotificationFragment
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.features.main.MainActivity
import kotlin.math.abs

class AlarmReceiver : BroadcastReceiver() {

    private val logTag = "AlarmReceiver"

    /**
     * The week's total time, held by the summary entry that heads a week's stats query; 0 when
     * the query or that entry is null.
     */
    private fun weekTotalTime(context: Context): Long {
        val statsLoader = UsageStatsLoader(context)
        val statsList = statsLoader.queryStats(StatPeriod.WEEK, true)
        return statsList?.get(0)?.time ?: 0
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(logTag, "OnReceive, creating notification")
        // The context is nullable here; when it is null, nothing is rescheduled, stored or posted.
        context?.let { ctx ->
            val prefs = (ctx.applicationContext as MyAppsTimeApplication).preferences
            GlobalScope.launch {
                // Rescheduling comes before the early return below, so the weekly chain continues
                // even on runs that post no notification.
                NotificationFragment.scheduleWeeklyNotification(ctx)
                val prev = prefs.weekTime
                val current = weekTotalTime(ctx)
                // The new total is saved before the zero check, so a run that posts nothing still
                // leaves a baseline for the next alarm.
                prefs.weekTime = current
                if (prev == 0L) return@launch
                // abs drops the sign, and the direction is picked below instead. For example, prev
                // 10h and current 7h give a diff of 3h, and current < prev then selects the "less"
                // and "you" strings.
                val diff = TimeUtils.formatDuration(abs(current - prev), ctx, true)
                val less = ctx.resources.getString(R.string.of_last_week, ctx.resources.getString(R.string.less))
                val more = ctx.resources.getString(R.string.of_last_week, ctx.resources.getString(R.string.more))
                // A tie (current == prev) falls into the else branch and gets the "more" and
                // "that" wording.
                val prefix = if (current < prev) {
                    ctx.resources.getString(R.string.summary, ctx.resources.getString(R.string.you), diff)
                } else {
                    ctx.resources.getString(R.string.summary, ctx.resources.getString(R.string.that), diff)
                }
                val intentCreate = Intent(ctx, MainActivity::class.java)
                intentCreate.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                // The value 7 is used for the extra, the PendingIntent request code and the
                // notification id alike. Because the id is fixed, notify replaces any earlier
                // weekly notification that is still shown.
                intentCreate.putExtra("appstime_notifications", 7)
                val pi = PendingIntent.getActivity(
                        ctx, 7, intentCreate, 0)
                val builder = NotificationCompat.Builder(ctx, "appstime_notifications")
                        .setSmallIcon(R.drawable.ic_eventnote)
                        .setContentText(if (current < prev) "$less $prefix" else "$more $prefix")
                        .setStyle(NotificationCompat.BigTextStyle())
                        .setColor(ctx.resources.getColor(R.color.colorAccent))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                val notification = builder.build()
                val notificationManager = NotificationManagerCompat.from(ctx)
                // Notification channels exist only from Android O on. This id matches the one
                // given to the builder, so the notification is posted on this high-importance
                // channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val serviceChannel = NotificationChannel(
                            "appstime_notifications",
                            "Appstime Notifications",
                            NotificationManager.IMPORTANCE_HIGH
                    )
                    notificationManager.createNotificationChannel(serviceChannel)
                }
                notificationManager.notify(7, notification)
            }
        }
    }
}
