/*
 * Headless JS service that runs the JS task registered as "HcBridgeTask" and passes the intent
 * extras to it as task data. On Android O and later it first becomes a foreground service, with a
 * notification titled by the translated "source" extra.
 */
package com.ralmefen.homecenter.bridge

import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.ralmefen.homecenter.utils.empty
import com.ralmefen.homecenter.widgets.NotificationHelper

class HcBridgeTask : HeadlessJsTaskService()  {

    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
        val extras = intent?.extras
        // Without extras no config is returned, and HeadlessJsTaskService then starts no task.
        return if (extras != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val title = getTitleFromSource(extras)
                // From Android O, a service started in the foreground must call startForeground
                // soon after starting; 123 is this service's notification id.
                startForeground(123, NotificationHelper.buildNotification(this, title))
            }
            HeadlessJsTaskConfig(
                    "HcBridgeTask",
                    Arguments.fromBundle(extras),
                    30000,
                    true
            )
        } else {
            null
        }
    }

    private fun getTitleFromSource(extras: Bundle): String {
        val sourceStringKey = extras.getString("source")
        return if (sourceStringKey != null) {
            SourceHelper.getTranslatedSource(this.resources, sourceStringKey)
        } else {
            // A missing "source" extra gives the notification an empty title.
            String.empty()
        }
    }

}
