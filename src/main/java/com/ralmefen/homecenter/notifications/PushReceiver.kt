/*
 * Parses an incoming JSON push string into a PushMessage and acts on its action. "Delete" cancels
 * the notification with that id. Any other action, including none, creates the notification
 * channel and posts a notification whose button labels come from the message category. The id
 * links a delete push to the notification posted earlier.
 */
package com.ralmefen.homecenter.notifications

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import com.ralmefen.homecenter.utils.empty
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class PushReceiver : KoinComponent {
    private val gson: Gson by inject()
    private val notificationsHelper: NotificationsHelper by inject()

    fun handleNewInteractiveNotification(context: Context, notification: String?) {
        val pushMessage: PushMessage = gson.fromJson(notification, PushMessage::class.java)
        // This is an exact, case-sensitive comparison, so a null or differently cased action is
        // treated as a new notification.
        if (pushMessage.action == "Delete")
            handleDeleteNotification(pushMessage, context)
        else showNewNotification(pushMessage, context)
    }

    private fun showNewNotification(pushMessage: PushMessage, context: Context) {
        Timber.tag("PUSH_NATIVE").v(pushMessage.toString())
        // The channel must exist before posting, or Android 8 and later will not display the
        // notification.
        notificationsHelper.createNotificationChannel(context)
        // Missing texts become empty strings, but the button-text calls throw when category is
        // null.
        NotificationManagerCompat.from(context).notify(pushMessage.id,
                notificationsHelper.createNotification(
                        context,
                        pushMessage.id,
                        pushMessage.title ?: String.empty(),
                        pushMessage.from ?: String.empty(),
                        pushMessage.body ?: String.empty(),
                        pushMessage.getPositiveButtonText(context.resources),
                        pushMessage.getNegativeButtonText(context.resources)).build())
    }

    private fun handleDeleteNotification(pushMessage: PushMessage, context: Context) {
        Timber.tag("PUSH_NATIVE").v("DELETE notification ${pushMessage.id}")
        // This only cancels; nothing is posted for a delete push.
        NotificationManagerCompat.from(context).cancel(pushMessage.id)
    }
}
