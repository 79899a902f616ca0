/*
 * Builds and posts notifications on the "RALMEFEN_INTERACTIVE" channel, which
 * createNotificationChannel must register on Android 8.0 and later before anything can show.
 * createNotification returns a builder that has not been posted. It carries two action buttons,
 * and createButtonIntent wires each one to a broadcast to PushBroadcastReceiver. That broadcast
 * carries the push id, title, body, sender and both button titles. updateWithProgressBar posts an
 * indeterminate progress notification under the same push id.
 */
package com.ralmefen.homecenter.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.ralmefen.homecenter.R

import timber.log.Timber

class NotificationsHelper {

    /**
     * Prepare Notification intent with buttons. Do not send (prepare as parameter for NotificationManager)
     * @param context
     * @param pushId
     * @param title
     * @param from
     * @param body
     * @param positiveActionTitle
     * @param negativeActionTitle
     */
    internal fun createNotification(context: Context, pushId: Int, title: String, from: String, body: String, positiveActionTitle: String, negativeActionTitle: String): NotificationCompat.Builder {
        // The channel id must match the one registered in createNotificationChannel; setAutoCancel
        // removes the notification when its body is tapped.
        return NotificationCompat.Builder(context, "RALMEFEN_INTERACTIVE")
                .setSmallIcon(R.mipmap.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                .setColor(Color.argb(0, 0, 144, 255))
                .setContentTitle("$title ($from)")
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .apply {
                    // Both buttons get identical extras and differ only in the intent action,
                    // ACTION_POSITIVE or ACTION_NEGATIVE.
                    addAction(R.drawable.empty_image, positiveActionTitle, createButtonIntent(context, pushId, title, body, from, negativeActionTitle, positiveActionTitle, "ACTION_POSITIVE"))
                    addAction(R.drawable.empty_image, negativeActionTitle, createButtonIntent(context, pushId, title, body, from, negativeActionTitle, positiveActionTitle, "ACTION_NEGATIVE"))
                }
    }

    private fun createButtonIntent(context: Context, pushId: Int, title: String, body: String, from: String, negativeActionTitle: String, positiveActionTitle: String, buttonAction: String): PendingIntent {
        // Both buttons use pushId as the request code, but their different actions make the
        // intents unequal, so each keeps its own PendingIntent. FLAG_UPDATE_CURRENT overwrites the
        // extras of an existing PendingIntent with the same push id and action.
        return Intent(context, PushBroadcastReceiver::class.java)
                .apply {
                    action = buttonAction
                    val bundle = Bundle()
                    bundle.putInt("EXTRA_PUSH_ID", pushId)
                    bundle.putString("EXTRA_TITLE", title)
                    bundle.putString("EXTRA_BODY", body)
                    bundle.putString("EXTRA_FROM", from)
                    bundle.putString("NEGATIVE_ACTION_TITLE", negativeActionTitle)
                    bundle.putString("POSITIVE_ACTION_TITLE", positiveActionTitle)
                    putExtras(bundle)
                }.also {
                    Timber.tag("PUSH_NATIVE").v("SENDING %s", it.extras?.getInt("EXTRA_PUSH_ID"))
                }.let { intent ->
                    PendingIntent.getBroadcast(context, pushId, intent, FLAG_UPDATE_CURRENT)
                }
    }


    /**
     * Create notification channel is required from Android 8.0 (API 26)
     * @param context
     */
    internal fun createNotificationChannel(context: Context) {
        // Below API 26 channels do not exist, and this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val name = context.resources.getString(R.string.ralmefen_notification_channel_name)
            val descriptionText = context.resources.getString(R.string.ralmefen_notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            // IMPORTANCE_HIGH lets these notifications appear as heads-up alerts; the id matches
            // the one the builders use.
            val mChannel = NotificationChannel("RALMEFEN_INTERACTIVE", name, importance)
            mChannel.description = descriptionText
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Registering an id that already exists updates only its name and description, so
            // repeated calls do not create a second channel.
            notificationManager.createNotificationChannel(mChannel)
        }
    }


    /**
     * Show progress bar with minimal information about push
     * @param context
     * @param pushId
     * @param title
     * @param body
     */
    internal fun updateWithProgressBar(context: Context, pushId: Int, title: String, body: String) {
        val notificationManager = NotificationManagerCompat.from(context)
        Timber.tag("PUSH_NATIVE").v("SHOWING PROGRESS")
        // setProgress(0, 0, true) shows an indeterminate bar; this notification has no action
        // buttons, so buttons vanish if it replaces one that had them.
        NotificationCompat.Builder(context, "RALMEFEN_INTERACTIVE")
                .setContentTitle(title)
                .setContentText(body)
                .setProgress(0, 0, true)
                .setSmallIcon(R.mipmap.ic_notification)
                .setColor(Color.argb(0, 0, 144, 255))
                .build().also {
                    // Posting under pushId replaces any notification already shown with that id.
                    notificationManager.notify(pushId, it)
                }
    }
}
