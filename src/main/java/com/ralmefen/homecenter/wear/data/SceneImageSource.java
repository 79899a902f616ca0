/*
 * Each scene image lives in one PNG file whose name comes from the Home Center name and the icon
 * name. save writes that file and load reads it back.
 */
package com.ralmefen.homecenter.wear.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralmefen.homecenter.wear.WearApp;
import com.ralmefen.homecenter.wearcommons.model.GetSceneData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scene images stored as PNG files in the app's files directory, one per Home Center and icon.
 */
public class SceneImageSource {

    private final Context context;

    public SceneImageSource(Context context) {
        this.context = context;
    }

    private File file(GetSceneData sceneData) {
        String name = sceneData.getHcSerializedName() + "_" + sceneData.getSceneIconName();
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so the result is a plain file name.
        return new File(context.getFilesDir(), "scene_" + name.replaceAll("[^A-Za-z0-9._-]", "_") + ".png");
    }

    public void save(GetSceneData sceneData, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file(sceneData))) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A failed write is only logged; load then keeps returning null, so ScenePoller asks
            // for the image again.
            WearApp.getInstance().log("cannot save scene image: " + e);
        }
    }

    /**
     * Null until the image has been saved.
     */
    public Bitmap load(GetSceneData sceneData) {
        // decodeFile gives null when the file is missing or cannot be read as an image.
        return BitmapFactory.decodeFile(file(sceneData).getPath());
    }
}
