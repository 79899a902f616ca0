/*
 * Binds scenes to WearableListView rows: each holder inflates scene_list_item, and binding fills
 * the row's tag, name text and image for the scene at that position. The image comes from
 * SceneImageLoader and is keyed by the controller serial given at construction plus the scene's
 * path. setScenes replaces the whole list and asks the list view to rebind every row.
 */
package com.ralmefen.homecenter.wear.scenes;

import android.graphics.Bitmap;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmefen.homecenter.R;
import com.ralmefen.homecenter.wear.data.SceneImageLoader;
import com.ralmefen.homecenter.wearcommons.model.GetSceneData;
import com.ralmefen.homecenter.wearcommons.model.SceneViewModel;
import com.ralmefen.homecenter.wearcommons.model.ScenesList;

import java.util.List;

/**
 * Scene rows: name and the scene's saved image, or the plain scene icon until it has arrived. Each
 * row's tag is its scene id, which ScenesListActivity runs on a tap.
 */
public class ScenesAdapter extends WearableListView.Adapter {

	private final LayoutInflater inflater;
	/**
	 * Not final because setScenes swaps in each new list; getItemCount and onBindViewHolder always
	 * read the current one.
	 */
	private List<SceneViewModel> scenes;
	private final SceneImageLoader imageLoader;
	/**
	 * Fixed for the adapter's life: setScenes takes only the list and ignores the ScenesList's own
	 * serial.
	 */
	private final String hcSerializedName;

	public ScenesAdapter(LayoutInflater inflater, List<SceneViewModel> scenes, SceneImageLoader imageLoader, String hcSerializedName) {
		this.inflater = inflater;
		this.scenes = scenes;
		this.imageLoader = imageLoader;
		this.hcSerializedName = hcSerializedName;
	}

	public void setScenes(ScenesList scenes) {
		this.scenes = scenes.getScenes();
		// Without this, rows already bound would keep showing the old list and count.
		notifyDataSetChanged();
	}

	@Override
	public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new WearableListView.ViewHolder(inflater.inflate(R.layout.scene_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
		SceneViewModel scene = scenes.get(position);
		holder.itemView.setTag(scene.getId());
		((TextView) holder.itemView.findViewById(R.id.name)).setText(scene.getName());
		ImageView icon = holder.itemView.findViewById(R.id.image);
		// A null bitmap means no image is available yet, so the row gets the plain scene drawable;
		// the saved image shows only when the row is bound again.
		Bitmap image = imageLoader.getBitmap(new GetSceneData(hcSerializedName, scene.getPath()));
		if (image != null) {
			icon.setImageBitmap(image);
		} else {
			icon.setImageResource(R.drawable.scene);
		}
	}

	@Override
	public int getItemCount() {
		return scenes.size();
	}
}
