package com.ralmefen.homecenter.wear

import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BaseImplementation
import com.google.android.gms.common.api.internal.BasePendingResult
import com.google.android.gms.common.data.DataBufferRef
import com.google.android.gms.common.data.DataHolder
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataApi
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataItemAsset
import com.google.android.gms.wearable.MessageApi
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeApi
import com.google.android.gms.wearable.PutDataRequest
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneListMessage
import com.ralmefen.homecenter.wearcommons.model.WearMessage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.FileDescriptor
import java.io.InputStream
import java.io.PrintWriter
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Google Play services, an app that a Robolectric device does not have: there the real client's
 * connect() ends in onConnectionFailed (SERVICE_INVALID). This shadow of GoogleApiClient.Builder
 * hands out [PhoneLink] instead, a client that connects and answers the Wearable API's calls the
 * way Play services on a watch paired with one phone does (the phone-link tests reuse it as the phone's).
 */
@Implements(value = GoogleApiClient.Builder::class, isInAndroidSdk = false)
class PlayServices {
    /**
     * The builder being shadowed. build() reads the callbacks it collected.
     */
    @RealObject lateinit var builder: GoogleApiClient.Builder

    /** The client takes the callbacks added to the builder, as the phone's MobileMessageApi adds them. */
    @Implementation fun build(): GoogleApiClient = PhoneLink().apply {
        // Scans every ArrayList field of the builder for ConnectionCallbacks. distinct keeps a
        // callback held in two lists from being called twice.
        builder.fieldsOf(ArrayList::class.java).flatMap { it as List<*> }.filterIsInstance<GoogleApiClient.ConnectionCallbacks>().distinct().forEach(::registerConnectionCallbacks)
    }

    companion object {
        /** Messages sent to the other end: path and WearMessage (HeatingZoneListMessage when it carries isFahrenheit). */
        val sent: MutableList<Pair<String, WearMessage>> = Collections.synchronizedList(mutableListOf())
        /** Data items the phone put. */
        val items: MutableList<PutDataRequest> = Collections.synchronizedList(mutableListOf())
        /** Asset bytes by digest, as Play services keeps them after the phone put a data item. */
        val assets = HashMap<String, ByteArray>()
        /** How long a client takes to connect, as on a watch whose Play services is slow. */
        var connectDelayMs = 0L
    }
}

/**
 * The only node that getConnectedNodes returns.
 */
private val phone = object : Node {
    override fun getId() = "phone"
    override fun getDisplayName() = "Phone"
    override fun isNearby() = true
}

/**
 * Reads only fields declared on the receiver's own class whose type is assignable to type;
 * inherited fields are not seen.
 */
private fun Any.fieldsOf(type: Class<*>): List<Any?> =
    javaClass.declaredFields.filter { type.isAssignableFrom(it.type) }.map { it.isAccessible = true; it.get(this) }

class PhoneLink : GoogleApiClient() {
    private val callbacks = mutableListOf<ConnectionCallbacks>()
    private var connected = false

    override fun connect() {
        // The client is connected at once, but onConnected runs later on the main looper after
        // connectDelayMs. Tests must idle the looper to deliver it.
        connected = true
        Handler(Looper.getMainLooper()).postDelayed({ callbacks.forEach { it.onConnected(null) } }, PlayServices.connectDelayMs)
    }

    /** Answers each call at once; which call it is shows in the kind of result it would fail with. */
    override fun <A : Api.AnyClient, R : Result, T : BaseImplementation.ApiMethodImpl<R, A>> enqueue(call: T): T {
        // createFailedResult is not public. Invoking it shows which result type the call expects,
        // and that type identifies the call.
        val createFailedResult = BasePendingResult::class.java.getDeclaredMethod("createFailedResult", Status::class.java)
        createFailedResult.isAccessible = true
        val ok = Status.RESULT_SUCCESS
        val result: Result = when (val kind = createFailedResult.invoke(call, ok)) {
            is NodeApi.GetConnectedNodesResult -> object : NodeApi.GetConnectedNodesResult {
                override fun getNodes() = listOf(phone)
                override fun getStatus() = ok
            }
            is MessageApi.SendMessageResult -> {
                // The path is the only String field starting with "/", and the payload is the
                // call's single byte array field.
                val path = call.fieldsOf(String::class.java).filterIsInstance<String>().first { it.startsWith("/") }
                val data = call.fieldsOf(ByteArray::class.java).single() as ByteArray
                val json = JsonParser.parseString(String(data)).asJsonObject
                // Parsed as HeatingZoneListMessage when the JSON has isFahrenheit, so the flag
                // survives in sent.
                PlayServices.sent += path to Gson().fromJson(json, if (json.has("isFahrenheit")) HeatingZoneListMessage::class.java else WearMessage::class.java)
                object : MessageApi.SendMessageResult {
                    // The request id is the number of messages sent so far.
                    override fun getRequestId() = PlayServices.sent.size
                    override fun getStatus() = ok
                }
            }
            is DataApi.DataItemResult -> {
                // The put is recorded, and its result carries no data item.
                PlayServices.items += call.fieldsOf(PutDataRequest::class.java).single() as PutDataRequest
                object : DataApi.DataItemResult {
                    override fun getDataItem(): DataItem? = null
                    override fun getStatus() = ok
                }
            }
            is DataApi.GetFdForAssetResult -> object : DataApi.GetFdForAssetResult {
                // getValue throws when the digest was never registered in assets.
                val bytes: ByteArray = PlayServices.assets.getValue((call.fieldsOf(Asset::class.java).single() as Asset).digest)
                override fun getInputStream(): InputStream = bytes.inputStream()
                override fun getFd(): ParcelFileDescriptor? = null
                override fun release() {}
                override fun getStatus() = ok
            }
            else -> error("Play services stand-in does not answer $kind")
        }
        @Suppress("UNCHECKED_CAST")
        (call as BasePendingResult<Result>).setResult(result)
        return call
    }

    /**
     * The main looper, so result callbacks run there.
     */
    override fun getLooper(): Looper = Looper.getMainLooper()
    override fun isConnected() = connected
    override fun isConnecting(): Boolean = false
    override fun registerConnectionCallbacks(listener: ConnectionCallbacks) { callbacks += listener }
    override fun registerConnectionFailedListener(listener: OnConnectionFailedListener) {}
    override fun hasConnectedApi(api: Api<*>): Boolean = connected
    override fun getConnectionResult(api: Api<*>): ConnectionResult = ConnectionResult.RESULT_SUCCESS
    override fun blockingConnect(): ConnectionResult = TODO()
    override fun blockingConnect(timeout: Long, unit: TimeUnit): ConnectionResult = TODO()
    /**
     * Only clears the flag; registered callbacks stay.
     */
    override fun disconnect() { connected = false }
    override fun reconnect() = TODO()
    override fun clearDefaultAccountAndReconnect(): PendingResult<Status> = TODO()
    override fun stopAutoManage(activity: FragmentActivity) = TODO()
    override fun isConnectionCallbacksRegistered(listener: ConnectionCallbacks) = listener in callbacks
    override fun unregisterConnectionCallbacks(listener: ConnectionCallbacks) { callbacks -= listener }
    override fun isConnectionFailedListenerRegistered(listener: OnConnectionFailedListener) = false
    override fun unregisterConnectionFailedListener(listener: OnConnectionFailedListener) {}
    override fun dump(prefix: String, fd: FileDescriptor, writer: PrintWriter, args: Array<String>) {}
}

/**
 * A data item Play services delivers (zzdf, the DataHolder-backed DataItem of play-services-wearable
 * 17.1.0) reads its assets through a protected method of another class, which ART allows and the JVM
 * refuses (IllegalAccessError); this shadow reads the same rows through DataHolder's public getters.
 */
@Implements(className = "com.google.android.gms.wearable.internal.zzdf", isInAndroidSdk = false)
class DataItemAssets {
    @RealObject lateinit var item: DataBufferRef

    @Implementation fun getAssets(): Map<String, DataItemAsset> {
        // Reads a private field of item, by default from the item's own class.
        fun field(name: String, type: Class<*> = item.javaClass) = type.getDeclaredField(name).also { it.isAccessible = true }.get(item)
        val holder = field("mDataHolder", DataBufferRef::class.java) as DataHolder
        val row = field("mDataRow", DataBufferRef::class.java) as Int
        // The rows taken start at mDataRow, and their count comes from zza. Each row gives one
        // asset.
        return (row until row + field("zza") as Int).associate { r ->
            val key = holder.getString("asset_key", r, holder.getWindowIndex(r))
            val id = holder.getString("asset_id", r, holder.getWindowIndex(r))
            key to object : DataItemAsset {
                override fun getId() = id
                override fun getDataItemKey() = key
                override fun freeze(): DataItemAsset = this
                override fun isDataValid() = true
            }
        }
    }
}
