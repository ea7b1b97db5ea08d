/*
 * Reschedules the weekly usage notification once the device has finished booting, because alarms
 * set with AlarmManager are cleared on reboot.
 */
package org.dradavia.myappstimelite.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.ui.notifications.NotificationFragment

/**
 * BroadcastReceiver to receive boot up intent
 */
class BootUpReceiver : BroadcastReceiver() {

    private val logTag = "BootUpReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        // Any broadcast whose action is not boot-completed is ignored.
        if (intent.action == "android.intent.action.BOOT_COMPLETED") {
            Log.d(logTag, "OnReceive")
            NotificationFragment.scheduleWeeklyNotification(context)
        }
    }
}
