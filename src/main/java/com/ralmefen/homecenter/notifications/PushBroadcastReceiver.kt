/*
 * Handles the buttons tapped on a push notification. onReceive reads the push id and texts from
 * the intent extras and branches on the intent action. A positive tap shows a progress state and
 * dispatches HandleNotificationButtonClickAction through the bridge. An async callback then either
 * cancels the notification and shows a short toast, or shows a long toast and re-posts a
 * notification rebuilt from the same extras under the same id. A negative tap only cancels.
 */
package com.ralmefen.homecenter.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.bridge.AsyncCallback
import com.ralmefen.homecenter.bridge.BridgeActionDispatcher
import com.ralmefen.homecenter.bridge.Source
import com.ralmefen.homecenter.errors.TranslatedError
import com.ralmefen.homecenter.utils.empty
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class PushBroadcastReceiver : BroadcastReceiver(), KoinComponent {
    private val bridgeActionDispatcher: BridgeActionDispatcher by inject()
    private val notificationsHelper: NotificationsHelper by inject()

    override fun onReceive(context: Context, intent: Intent) {
        // Without extras there is no id or text to act on, so the intent is ignored.
        val extras = intent.extras ?: return
        // A missing id falls back to 0, and 0 is then the id that gets cancelled or re-posted.
        val pushId = extras.getInt("EXTRA_PUSH_ID", 0)
        val title = extras.getString("EXTRA_TITLE", String.empty())
        val from = extras.getString("EXTRA_FROM", String.empty())
        val body = extras.getString("EXTRA_BODY", String.empty())
        val positiveActionTitle = extras.getString("POSITIVE_ACTION_TITLE", String.empty())
        val negativeActionTitle = extras.getString("NEGATIVE_ACTION_TITLE", String.empty())

        Timber.tag("PUSH_NATIVE").v("received notification action %s %s", pushId, title)

        // A null action becomes "NO_ACTION". Like any action other than the two listed, it matches
        // no branch and nothing happens.
        when (intent.action ?: "NO_ACTION") {
            "ACTION_POSITIVE" -> sendPositiveActionToHc(context, pushId, title, from, body, positiveActionTitle, negativeActionTitle)
            "ACTION_NEGATIVE" -> cancelNotification(context, pushId)
        }
    }

    /**
     * All texts are passed in only so that the failure path can rebuild the notification with its
     * original title, body and button labels.
     */
    private fun sendPositiveActionToHc(
        context: Context,
        id: Int,
        title: String,
        from: String,
        body: String,
        positiveActionTitle: String,
        negativeActionTitle: String
    ) {
        // The progress state goes up before dispatch, so it stays visible until the callback
        // cancels it or replaces it.
        notificationsHelper.updateWithProgressBar(context, id, title, body)
        bridgeActionDispatcher.dispatch(Source.NOTIFICATION, HandleNotificationButtonClickAction(id, object : AsyncCallback<Any, TranslatedError> {
            override fun onSuccess(result: Any) {
                Timber.tag("PUSH_NATIVE").v("sceneClicked js run scene onSuccess")
                cancelNotification(context, id)
                Toast.makeText(context, context.resources.getString(R.string.notification_action_success, title),
                        Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(error: TranslatedError) {
                Timber.tag("PUSH_NATIVE").v("sceneClicked js run scene onFailure: ${error.message}")
                Toast.makeText(context, context.resources.getString(R.string.notification_action_failure),
                        Toast.LENGTH_LONG).show()
                // notify with an id that is already shown replaces that notification, so the
                // progress version gives way to the rebuilt buttons.
                NotificationManagerCompat.from(context).notify(id,
                        notificationsHelper.createNotification(context, id, title, from, body, positiveActionTitle, negativeActionTitle).build())
            }
        }))
    }

    /**
     * Cancels by id only, and does nothing if no notification with that id is showing.
     */
    private fun cancelNotification(context: Context, notificationId: Int) {
        val notificationManager = NotificationManagerCompat.from(context)
        Timber.tag("PUSH_NATIVE").v("CANCELLING notification id: $notificationId")
        notificationManager.cancel(notificationId)
    }
}
