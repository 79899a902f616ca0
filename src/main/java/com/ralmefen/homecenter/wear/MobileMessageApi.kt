/*
 * Connects the phone app to paired wearables through a GoogleApiClient that is built and connected
 * as soon as an instance is created. Text messages go to every connected node on a background
 * scheduler. Scene images are taken from a file or loaded through Glide, encoded as PNG and
 * published as a data item together with the scene JSON. The connection callbacks set isConnected,
 * which backs isInitialized, and a successful connection tells the injected WearableApiModel to
 * send whatever it queued meanwhile.
 */
package com.ralmefen.homecenter.wear

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.ralmefen.homecenter.utils.ApplicationSchedulers
import com.ralmefen.homecenter.wearcommons.model.GetSceneData
import com.ralmefen.homecenter.widgets.scene.getJsResourcePathOrResId
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.IOException

class MobileMessageApi(private val androidContext: Context) : GoogleApiClient.ConnectionCallbacks, WearableApi, KoinComponent {

    private val wearableApiModel: WearableApiModel by inject()

    private lateinit var apiClient: GoogleApiClient
    /**
     * False until onConnected runs, and false again after onConnectionSuspended; WearableApiModel
     * queues outgoing messages while it is false.
     */
    private var isConnected = false

    override val isInitialized: Boolean
        get() = isConnected

    init {
        initGoogleApiClient(androidContext)
        Timber.tag("WEAR_APP").v("MobileMessageApi is created")
    }

    fun sendPhoto(asset: Asset, getSceneDataJson:String) {
        // The data item is keyed by this fixed path, so each call replaces the previous image
        // item. The put is not awaited, so its result is never checked.
        val putDataMapRequest = PutDataMapRequest.create("/IMAGE_PATH")
        putDataMapRequest.dataMap.putAsset("IMAGE_KEY", asset)
        putDataMapRequest.dataMap.putString("GetSceneData", getSceneDataJson)
        val request = putDataMapRequest.asPutDataRequest()
        Wearable.DataApi.putDataItem(apiClient, request)
    }

    override fun sendMessage(path: String, text: String) {
        Timber.tag("WEAR_APP").v("sendMessage: $text")

        // The awaits block, so the loop runs on the cached scheduler rather than the caller's
        // thread; with no connected nodes nothing is sent.
        ApplicationSchedulers.runOnCached {
            val nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await()
            for (node in nodes.nodes) {
                Wearable.MessageApi.sendMessage(apiClient, node.id, path, text.toByteArray())
                        .await()
            }
        }
    }

    override fun getSceneImage(body: String, getSceneData: GetSceneData) {
        // decodeFile returns null when the name is not a decodable image file, and that selects
        // the Glide fallback.
        val bitmap = BitmapFactory.decodeFile(getSceneData.sceneIconName)

        if (bitmap != null) {
            compressAndSend(bitmap, body)
        } else {
            // Glide finishes asynchronously, so the image is sent later from onResourceReady, and
            // only if loading succeeds.
            Glide.with(androidContext)
                    .asBitmap()
                    .load(getJsResourcePathOrResId(androidContext, getSceneData.sceneIconName))
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            compressAndSend(resource, body)
                        }
                    })

        }
    }

    private fun compressAndSend(resource: Bitmap, body: String) {
        val bos = ByteArrayOutputStream()
        resource.compress(Bitmap.CompressFormat.JPEG, 100, bos)
        sendPhoto(resource.toAsset(), body)
    }

    /**
     * Encodes the bitmap as PNG into memory and wraps the bytes in an Asset; a failure to close
     * the stream is only logged.
     */
    private fun Bitmap.toAsset(): Asset {
        var out: ByteArrayOutputStream? = null
        return try {
            out = ByteArrayOutputStream()
            compress(Bitmap.CompressFormat.PNG, 100, out)
            Asset.createFromBytes(out.toByteArray())
        } finally {
            try {
                if (out != null) {
                    out.close()
                }
            } catch (e: IOException) {
                Timber.e(e)
            }
        }
    }

    /**
     * The flag is set before the model is notified, so the messages it replays pass the
     * isInitialized check instead of being queued again.
     */
    override fun onConnected(bundle: Bundle?) {
        Timber.tag("WEAR_APP").v("onConnected")
        isConnected = true
        wearableApiModel.onConnected()
    }

    override fun onConnectionSuspended(cause: Int) {
        Timber.tag("WEAR_APP").v("onConnectionSuspended")
        isConnected = false
    }

    /**
     * Runs from init, so apiClient is assigned before any send. The callbacks are registered
     * before connect, so onConnected reaches this instance once the asynchronous connection
     * completes.
     */
    private fun initGoogleApiClient(context: Context) {
        Timber.tag("WEAR_APP").v("initGoogleApiClient")
        val builder = GoogleApiClient.Builder(context)
        builder.addApi(Wearable.API)
        builder.addConnectionCallbacks(this)
        val client = builder.build()
        if (client != null) {
            apiClient = client
            if (!client.isConnected && !client.isConnecting) {
                Timber.tag("WEAR_APP").v("initGoogleApiClient connect!")
                client.connect()
            }
        }
    }
}
