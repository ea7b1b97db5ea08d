/*
 * Passes each push message this service receives to NotificationHelper's subscribe-message handler
 * and keeps no state of its own.
 */
package org.dradavia.myappstimelite.app

import app.core.NotificationHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the app's push messages.
 */
class AppMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        NotificationHelper.handleSubscribeMessage(message)
    }
}
