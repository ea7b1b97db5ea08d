/*
 * Posts high-priority notifications on a single channel, and turns subscribe data messages into a
 * notification that opens a profile deep link. On Android O and later, createNotificationChannel
 * must run before posting, because the builder names that channel id. showNotification loads its
 * optional image synchronously, so it blocks the thread that calls it.
 */
package app.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.google.firebase.messaging.RemoteMessage
import org.dradavia.myappstimelite.R
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.features.profile.activity.DeepLinkActivity

class NotificationHelper {
    companion object Factory {

        fun createNotificationChannel() {
            // Channels exist only from API 26. Creating a channel that already exists updates its
            // name instead of failing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create or update.
                val mNotificationManager = NotificationManagerCompat.from(MyAppsTimeApplication.instance)
                val channel =
                    NotificationChannel(
                        "appstime_notifications",
                        "Appstime Notifications",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                mNotificationManager.createNotificationChannel(channel)
            }
        }

        fun handleSubscribeMessage(message: RemoteMessage) {
            val context = MyAppsTimeApplication.instance
            // Any other message type is ignored. A missing field becomes an empty string, so the
            // profile segment of the link can be empty.
            if (message.getData().get("type") == "SUBSCRIBE") {
                val displayName = message.getData().get("displayName") ?: ""
                val avatarUrl = message.getData().get("avatar") ?: ""

                val intent = Intent(context, DeepLinkActivity::class.java)
                val uri = Uri.parse("https://deeplink.example/profile/$displayName")
                intent.setData(uri)
                // Clearing the task makes the deep-link activity start as the root of a fresh
                // task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)

                val subject = context.getString(R.string.notification_subscribe_title)
                val text = context.getString(R.string.notification_subscribe_description, displayName)

                // The fixed id 1000 makes each new subscribe notification replace the previous
                // one.
                showNotification(subject, text, avatarUrl, 1000, pendingIntent)
            }
        }

        fun showNotification(title: String, text: String, imageUrl: String, notificationId: Int, intent: PendingIntent) {
            val context = MyAppsTimeApplication.instance
            // A failed image load leaves the notification without a large icon.
            val largeIcon: Bitmap? = if (imageUrl.isNotEmpty()) {
                try {
                    // get() waits for the download to finish. Any exception it throws leaves the
                    // notification without a large icon.
                    Glide.with(context).asBitmap()
                        .load(imageUrl).submit().get()
                } catch (e: Exception) {
                    null
                }
            } else null

            val builder = NotificationCompat.Builder(context, "appstime_notifications")
            builder.setSmallIcon(R.drawable.ic_noti_small)
            largeIcon?.let { bitmap ->
                builder.setLargeIcon(bitmap)
            }
            builder.setContentTitle(title)
            builder.setContentText(text)
            builder.setStyle(NotificationCompat.BigTextStyle())
            builder.setColor(ContextCompat.getColor(context, R.color.red))
            // Priority matters on versions before O. Later versions take importance from the
            // channel.
            builder.priority = NotificationCompat.PRIORITY_HIGH
            builder.setContentIntent(intent)
            // Auto-cancel removes the notification when the user taps it.
            builder.setAutoCancel(true)
            val notification = builder.build()
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        }
    }
}
