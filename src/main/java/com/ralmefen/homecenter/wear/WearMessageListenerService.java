/*
 * Receives messages and data changes from the phone and turns them into EventBus events or saved
 * scene images. onMessageReceived picks a handler by the message path. Each handler decodes the
 * bytes as JSON with Gson, mostly into a WearMessage, and posts a matching event for whichever
 * screen is registered. onDataChanged handles changed /IMAGE_PATH data items: it loads the
 * attached asset bitmap through SceneImageLoader and saves it together with the scene data that
 * came with it. onCreate builds and connects the GoogleApiClient that the image loading uses and
 * creates the loader, and onDestroy disconnects the client.
 */
package com.ralmefen.homecenter.wear;

import android.graphics.Bitmap;

import com.ralmefen.homecenter.wear.events.HeatingZonesEvent;
import com.ralmefen.homecenter.wear.events.ScenesDownloadedEvent;
import com.ralmefen.homecenter.wear.events.WearAcceptanceEvent;
import com.ralmefen.homecenter.wear.events.responses.HeatingZoneUpdateEvent;
import com.ralmefen.homecenter.wear.events.responses.SceneClickedEvent;
import com.ralmefen.homecenter.wear.data.SceneImageLoader;
import com.ralmefen.homecenter.wear.data.SceneImageSource;
import com.ralmefen.homecenter.wearcommons.model.GetSceneData;
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneListMessage;
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel;
import com.ralmefen.homecenter.wearcommons.model.WearMessage;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import common.core.util.json.JsonHelper;
import common.core.util.prefs.DisplayPrefs;
import de.greenrobot.event.EventBus;

public class WearMessageListenerService extends WearableListenerService {

    /**
     * Built and connected in onCreate and disconnected in onDestroy. It is passed to the loader
     * for each asset.
     */
    private GoogleApiClient apiClient;

    private SceneImageLoader sceneImageLoader;

    /**
     * Stores the unit choice together with its temperature range: 39 to 86 in Fahrenheit, 4 to 30
     * in Celsius. These are the same span, since 4 °C is about 39 °F and 30 °C is 86 °F.
     */
    private void applyUnitSettings(boolean isFahrenheit) {
        DisplayPrefs.setFahrenheit(getApplicationContext(), isFahrenheit);

        if (isFahrenheit) {
            DisplayPrefs.setMinTemperature(getApplicationContext(), 39);
            DisplayPrefs.setMaxTemperature(getApplicationContext(), 86);
        } else {
            DisplayPrefs.setMinTemperature(getApplicationContext(), 4);
            DisplayPrefs.setMaxTemperature(getApplicationContext(), 30);
        }
    }

    private void onHeatingZonesMessage(MessageEvent messageEvent) {
        WearApp.getInstance().log("Service onMessageReceived: HEATING ZONES FROM MOBILE!");
        // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
        String message = new String(messageEvent.getData());
        HeatingZoneListMessage heatingMessage = JsonHelper.getGson().fromJson(message, HeatingZoneListMessage.class);

        // The unit preferences are written before the event is posted, so a screen that handles
        // HeatingZonesEvent already reads the new range.
        applyUnitSettings(heatingMessage.isFahrenheit());

        HeatingZonesEvent heatingZonesEvent = new HeatingZonesEvent(heatingMessage);
        EventBus.getDefault().post(heatingZonesEvent);
    }

    /**
     * Passes on only the success flag and the error text. The message body is not read.
     */
    private void onSceneClickedResponse(MessageEvent messageEvent) {
        WearApp.getInstance().log("Service onMessageReceived: SCENE_CLICKED_RESPONSE!");
        String message = new String(messageEvent.getData());
        WearMessage wearMessage = JsonHelper.getGson().fromJson(message, WearMessage.class);
        SceneClickedEvent sceneClickedEvent = new SceneClickedEvent(wearMessage.isSuccess(), wearMessage.getErrorMessage());
        EventBus.getDefault().post(sceneClickedEvent);
    }

    /**
     * The whole WearMessage goes into the event with its body still undecoded.
     */
    private void onScenesMessage(MessageEvent messageEvent) {
        WearApp.getInstance().log("Service onMessageReceived: SCENES FROM MOBILE!");
        String message = new String(messageEvent.getData());
        WearMessage wearMessage = JsonHelper.getGson().fromJson(message, WearMessage.class);

        ScenesDownloadedEvent scenesEvent = new ScenesDownloadedEvent(wearMessage);
        EventBus.getDefault().post(scenesEvent);
    }

    /**
     * Decodes twice: first the outer WearMessage, then its body as a HeatingZoneViewModel. An
     * empty body makes Gson return null, so failure replies produce an event with a null zone.
     */
    private void onHeatingZoneUpdateResponse(MessageEvent messageEvent) {
        WearApp.getInstance().log("Service onMessageReceived: UPDATE_HEATING_ZONE_RESPONSE!");
        String message = new String(messageEvent.getData());
        WearMessage wearMessage = JsonHelper.getGson().fromJson(message, WearMessage.class);
        HeatingZoneViewModel updatedZone = JsonHelper.getGson().fromJson(wearMessage.getBody(), HeatingZoneViewModel.class);
        HeatingZoneUpdateEvent event = new HeatingZoneUpdateEvent(wearMessage.isSuccess(), wearMessage.getErrorMessage(), updatedZone);
        EventBus.getDefault().post(event);
    }

    /**
     * Reply to the /GET_WEAR_APP_ACCEPTANCE request. It is posted whole as a WearAcceptanceEvent.
     */
    private void onAcceptanceMessage(MessageEvent messageEvent) {
        WearApp.getInstance().log("Service onMessageReceived: acceptance!");
        String message = new String(messageEvent.getData());
        WearMessage wearMessage = JsonHelper.getGson().fromJson(message, WearMessage.class);
        WearAcceptanceEvent event = new WearAcceptanceEvent(wearMessage);
        EventBus.getDefault().post(event);
    }

    //data changed from mobile
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        WearApp.getInstance().log("onDataChanged(): " + dataEvents);
        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                if ("/IMAGE_PATH".equals(event.getDataItem().getUri().getPath())) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    String getSceneDataJson = dataMapItem.getDataMap().getString("GetSceneData");
                    GetSceneData getSceneData = JsonHelper.getGson().fromJson(getSceneDataJson, GetSceneData.class);
                    WearApp.getInstance().log("asset getscenedata: " + getSceneData.getSceneIconName());
                    Asset asset = dataMapItem.getDataMap().getAsset("IMAGE_KEY");

                    Bitmap bitmap = sceneImageLoader.loadBitmap(apiClient, asset);
                    if (bitmap != null) {
                        WearApp.getInstance().log("bitmap received: " + getSceneData.getSceneIconName());
                        WearApp.getInstance().log("save bitamp bitmap: " + bitmap.getByteCount());

                        sceneImageLoader.saveBitmap(bitmap, getSceneData);
                        WearApp.getInstance().log("Service image downloaded sendign event");
                    } else {
                        WearApp.getInstance().log("BITMAP NULL FROM ASSET! : " + getSceneData.getSceneIconName());
                    }
                }
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        WearApp.getInstance().log("WEAR Service onMessageReceived: "+new String(messageEvent.getData()));

        WearApp.getInstance().log("Service onMessageReceived: "+new String(messageEvent.getData()));
        String path = messageEvent.getPath();
        // Unknown paths are ignored.
        switch (path) {
            case "/SCENES":
                onScenesMessage(messageEvent); break;
            case "/HEATING_ZONES":
                onHeatingZonesMessage(messageEvent); break;
            case "/SCENE_CLICKED_RESPONSE":
                onSceneClickedResponse(messageEvent); break;
            case "/UPDATE_HEATING_ZONE_RESPONSE":
                onHeatingZoneUpdateResponse(messageEvent); break;
            case "/WEAR_APP_ACCEPTANCE":
                onAcceptanceMessage(messageEvent); break;
        }

        super.onMessageReceived(messageEvent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        // The client is built with only the Wearable API.
        builder.addApi(Wearable.API);
        apiClient = builder.build();
        apiClient.connect();
        sceneImageLoader = new SceneImageLoader(new SceneImageSource(this));
    }

    @Override
    public void onDestroy() {
        apiClient.disconnect();
        super.onDestroy();
    }
}
