// What the watch tests, WatchStart and the phone-link tests share: each side of the link and a few steps.
package com.ralmefen.homecenter.wear

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.data.DataHolder
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataItemAsset
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.PutDataRequest
import com.google.gson.Gson
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneList
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneListMessage
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel
import com.ralmefen.homecenter.wearcommons.model.WearMessage
import de.greenrobot.event.EventBus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

/**
 * Call before each watch test: the sandbox keeps static state between tests, so this drops the
 * messages and assets of the last test and the screens it left subscribed to the default EventBus.
 */
fun freshWatch() {
    // All four are static and shared by every test in the sandbox.
    PlayServices.sent.clear()
    PlayServices.assets.clear()
    PlayServices.items.clear()
    PlayServices.connectDelayMs = 0
    // With defaultInstance null, the next EventBus.getDefault() builds a new bus with no
    // subscribers.
    EventBus::class.java.getDeclaredField("defaultInstance").also { it.isAccessible = true }.set(null, null)
}

/**
 * Runs main-looper tasks due within ms of simulated time, by default 50, which covers a connect
 * with connectDelayMs 0.
 */
fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Runs the activity through setup, then idles so that its posted work runs.
 */
fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get().also { idle() }

/**
 * Pairs the intent this activity started with the activity launched from it.
 */
fun <T : Activity> Activity.next(type: Class<T>): Pair<Intent, T> = shadowOf(this).nextStartedActivity.let { it to start(type, it) }

fun RecyclerView.clickRow(position: Int) {
    // Only laid-out rows have a view holder. Without the scroll and idle, an off-screen row gives
    // null and the !! throws.
    scrollToPosition(position)
    idle()
    findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

/** Play services calls onDataChanged off the main thread and releases the buffer afterwards. */
fun WearMessageListenerService.receiveImage(bitmap: Bitmap, getSceneDataJson: String) =
    thread { Phone.image(bitmap, getSceneDataJson).let { onDataChanged(it); it.release() } }.join()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** What the phone sends: the JSON that its WearableApiModel and MobileMessageApi produce. */
object Phone {
    private val gson = Gson()

    /** A message as Play services hands it to the watch's listener service. */
    fun message(path: String, message: WearMessage) = object : MessageEvent {
        override fun getRequestId() = 1
        override fun getPath() = path
        // The payload is the WearMessage JSON as bytes, the same form the phone sends.
        override fun getData() = gson.toJson(message).toByteArray()
        override fun getSourceNodeId() = "phone"
    }

    // A null body gives an empty body; anything else goes as Gson JSON.
    fun reply(path: String, body: Any? = null) = message(path, WearMessage(true, body?.let { gson.toJson(it) } ?: "", ""))

    fun error(path: String, text: String) = message(path, WearMessage(false, "", text))

    // The Fahrenheit flag goes both into the listed body and onto the message itself.
    fun zones(fahrenheit: Boolean, vararg zones: HeatingZoneViewModel) =
        message("/HEATING_ZONES", HeatingZoneListMessage(true, gson.toJson(HeatingZoneList(zones.toList(), fahrenheit)), fahrenheit, ""))

    /**
     * The /IMAGE_PATH data item of MobileMessageApi.sendPhoto as it reaches the watch: the asset's
     * bytes stay with Play services, the item carries their digest.
     */
    fun image(bitmap: Bitmap, getSceneDataJson: String): DataEventBuffer {
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val request = PutDataMapRequest.create("/IMAGE_PATH").apply {
            dataMap.putAsset("IMAGE_KEY", Asset.createFromBytes(png))
            dataMap.putString("GetSceneData", getSceneDataJson)
        }.asPutDataRequest()
        // Each image gets its own key, digest-N numbered by count, until freshWatch clears assets.
        val digest = "digest-${PlayServices.assets.size}"
        PlayServices.assets[digest] = png
        // asset_key and asset_id are the columns DataItemAssets reads back for this row.
        val row = ContentValues().apply {
            put("path", "wear://phone/IMAGE_PATH")
            put("event_type", 1)
            put("data", request.data)
            put("asset_key", request.assets.keys.single())
            put("asset_id", digest)
        }
        return DataEventBuffer(DataHolder.builder(arrayOf("path", "event_type", "data", "asset_key", "asset_id")).withRow(row).build(0))
    }
}

/**
 * Robolectric's BitmapFactory.decodeFile leaves an empty file at a path it could not read: MobileMessageApi tries
 * scene icon names as files first, so this removes what that left in the working directory.
 */
fun unreadFiles() = listOf("scene", "scene_hc3").map(::File).filter { it.length() == 0L }.forEach { it.delete() }

/** A data item the phone put, as the watch reads it: its GetSceneData and the bytes of its IMAGE_KEY asset. */
fun PutDataRequest.read(): Pair<String, ByteArray> {
    // DataMapItem.fromDataItem needs a DataItem. This one wraps the request and gives each asset
    // its key as its id.
    val map = DataMapItem.fromDataItem(object : DataItem {
        override fun getUri() = this@read.uri
        override fun getData() = this@read.data
        override fun getAssets() = this@read.assets.mapValues { (key, _) -> object : DataItemAsset {
            override fun getId() = key
            override fun getDataItemKey() = key
            override fun freeze() = this
            override fun isDataValid() = true
        } }
        override fun setData(data: ByteArray?) = TODO()
        override fun freeze() = this
        override fun isDataValid() = true
    }).dataMap
    // Since each id is its key, the digest read from the map finds the request's own Asset, whose
    // bytes are returned.
    return map.getString("GetSceneData")!! to getAsset(map.getAsset("IMAGE_KEY")!!.digest)!!.zza() // getData before obfuscation
}
