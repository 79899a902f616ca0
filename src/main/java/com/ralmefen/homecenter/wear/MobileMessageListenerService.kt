/*
 * Receives messages from the wearable, decodes each payload as JSON into a WearMessage, and passes
 * its body and the message path to the injected WearableListener.
 */
package com.ralmefen.homecenter.wear

import com.ralmefen.homecenter.wearcommons.model.WearMessage
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import com.google.gson.Gson
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class MobileMessageListenerService : WearableListenerService(), KoinComponent {

    private val wearableListener: WearableListener by inject()
    private val gson: Gson by inject()

    override fun onMessageReceived(messageEvent: MessageEvent?) {

        // A null event skips parsing, but the superclass handler is still called afterwards. The
        // payload bytes are read as UTF-8 text.
        messageEvent?.let {
            Timber.tag("WEAR_APP").v("PHONE onMessageReceived: \n${String(messageEvent.data)} \n[${messageEvent.path}]")
            val wearMessage = gson.fromJson(String(messageEvent.data), WearMessage::class.java)
            wearableListener.onMessageReceived(wearMessage.body, messageEvent.path)
        }

        super.onMessageReceived(messageEvent)
    }
}
