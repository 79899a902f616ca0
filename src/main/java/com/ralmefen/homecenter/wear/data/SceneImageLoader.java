package com.ralmefen.homecenter.wear.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Wearable;
import com.ralmefen.homecenter.wear.events.ScenesRefreshEvent;
import com.ralmefen.homecenter.wearcommons.model.GetSceneData;

import de.greenrobot.event.EventBus;

/**
 * Scene images: fetched from the asset the phone sent, kept in a SceneImageSource.
 */
public class SceneImageLoader {

    private final SceneImageSource source;

    public SceneImageLoader(SceneImageSource source) {
        this.source = source;
    }

    /**
     * Blocks until Play services hands over the asset's bytes, so it must not run on the main
     * thread; null when they are not an image.
     */
    public Bitmap loadBitmap(GoogleApiClient apiClient, Asset asset) {
        return BitmapFactory.decodeStream(Wearable.DataApi.getFdForAsset(apiClient, asset).await().getInputStream());
    }

    /**
     * Stores the image, then tells the scene list to redraw.
     */
    public void saveBitmap(Bitmap bitmap, GetSceneData sceneData) {
        // Saved before the event is posted, so screens that reload on ScenesRefreshEvent find the
        // file.
        source.save(sceneData, bitmap);
        EventBus.getDefault().post(new ScenesRefreshEvent());
    }

    public Bitmap getBitmap(GetSceneData sceneData) {
        // Null until saveBitmap has stored an image for this Home Center and icon.
        return source.load(sceneData);
    }
}
