/*
 * Builds a plain notification with a given title and the launcher icon, first registering the
 * channel that the notification names. The channel is registered again on every build. Registering
 * an ID that already exists does not create a second channel.
 */
package com.ralmefen.homecenter.widgets

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat

import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.utils.empty

class NotificationHelper {

    companion object {
        private const val WIDGET_NOTIFICATION_CHANNEL_ID: String = "HOME_CENTER_CHANNEL_ID"
        private const val WIDGET_NOTIFICATION_CHANNEL: String = "HOME_CENTER_CHANNEL"

        fun buildNotification(context: Context, title: String): Notification {
            // The channel has to exist before the notification refers to its ID, because from
            // Android 8 the system does not show a notification whose channel is unknown.
            createNotificationChannel(context)
            val builder = NotificationCompat.Builder(context, WIDGET_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setSmallIcon(R.mipmap.ic_launcher)

            return builder.build()
        }

        /**
         * NotificationChannel does not exist before API 26. WidgetHelper.startForegroundIfOreo
         * reaches this only on API 26 and later.
         */
        @TargetApi(Build.VERSION_CODES.O)
        private fun createNotificationChannel(context: Context) {
            val name = WIDGET_NOTIFICATION_CHANNEL
            val description = String.empty()
            // With IMPORTANCE_NONE, the channel's notifications make no sound and do not appear to
            // the user, which keeps a foreground service's required notification out of the way.
            val importance = NotificationManager.IMPORTANCE_NONE
            val mChannel = NotificationChannel(WIDGET_NOTIFICATION_CHANNEL_ID, name, importance)
            mChannel.description = description

            mChannel.lightColor = Color.BLUE
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }

}
