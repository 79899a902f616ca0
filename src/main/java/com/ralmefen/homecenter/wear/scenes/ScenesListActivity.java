/*
 * Shows the scene list: each onResume connects, asks for scenes with "/GET_SCENES", and the reply
 * arrives as a ScenesDownloadedEvent that is parsed into the scenes field. The first successful
 * reply creates the adapter and click listener; later replies replace the adapter's data and show
 * a toast. Each reply with a list also restarts a ScenePoller, which is paused in onPause and
 * resumed in onResume, while ScenesRefreshEvent redraws the rows. Tapping a row or a wrist gesture
 * opens ProgressActivity with the scene's id and system name.
 */
package com.ralmefen.homecenter.wear.scenes;

import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import common.core.util.json.JsonHelper;

import com.ralmefen.homecenter.R;
import com.ralmefen.homecenter.wear.BaseActivity;
import com.ralmefen.homecenter.wear.ConnectionListener;
import com.ralmefen.homecenter.wear.SendFailureListener;
import com.ralmefen.homecenter.wear.WearApp;
import com.ralmefen.homecenter.wear.WearConnection;
import com.ralmefen.homecenter.wear.events.ScenesDownloadedEvent;
import com.ralmefen.homecenter.wear.events.ScenesRefreshEvent;
import com.ralmefen.homecenter.wear.data.SceneImageLoader;
import com.ralmefen.homecenter.wear.data.SceneImageSource;
import com.ralmefen.homecenter.wear.data.ScenesSource;
import com.ralmefen.homecenter.wear.parsers.ScenesListParser;
import com.ralmefen.homecenter.wearcommons.model.RunSceneData;
import com.ralmefen.homecenter.wearcommons.model.SceneViewModel;
import com.ralmefen.homecenter.wearcommons.model.ScenesList;
import com.ralmefen.homecenter.wearcommons.model.WearMessage;

import de.greenrobot.event.EventBus;

public class ScenesListActivity extends BaseActivity implements WearableListView.ClickListener{

	private ScenesList scenes;
	private WearableListView sceneList;
	private View progressContainer;
	private TextView errorView;
	/**
	 * Only one poller is kept; startPolling cancels the previous one before replacing it.
	 */
	private ScenePoller poller;
	private ScenesAdapter adapter;
	private WearConnection connection;
	/**
	 * Position moved by wrist gestures; it starts at the first scene and is not reset when the
	 * list reloads.
	 */
	private int selectedIndex = 0;

	private void startPolling(ScenesSource source, SceneImageLoader imageLoader) {
		if (poller != null) {
			poller.cancel();
		}
		// The poller gets the scenes object just parsed, so it works on the current list.
		poller = new ScenePoller(source, imageLoader, scenes);
		poller.start();
	}

	@Override
	public void onTopEmptyRegionClick() {
	}

	@Override
	public void onClick(WearableListView.ViewHolder holder) {
		// The clicked item view's tag is cast to Integer and used as the scene id, paired with the
		// serialized name of the system the list came from.
		runScene(new RunSceneData((Integer) holder.itemView.getTag(), scenes.getHcSystemSerializedName()));
	}

	private void runScene(RunSceneData sceneData) {
		Intent intent = new Intent(this, ProgressActivity.class);
		// Sent as JSON under the key ProgressActivity reads back with the same Gson helper.
		intent.putExtra("RUN_SCENE_DATA", JsonHelper.getGson().toJson(sceneData));
		startActivity(intent);
	}

	private void showError(String error) {
		WearApp.getInstance().log("show error text visibility");
		// Progress becomes INVISIBLE and the list GONE, so the error text takes the screen.
		progressContainer.setVisibility(View.INVISIBLE);
		errorView.setVisibility(View.VISIBLE);
		errorView.setText(error);
		sceneList.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scenes_list);
		sceneList = findViewById(R.id.wearableList);
		progressContainer = findViewById(R.id.progressConatiner);
		errorView = findViewById(R.id.errorText);
	}

	private void connect() {
		WearConnection.connect(getApplicationContext(), new ConnectionListener() {
			@Override public void onConnectionError(final int resId) {
				showError(getResources().getString(resId));
			}

			@Override public void onConnected(final WearConnection connection) {
				ScenesListActivity.this.connection = connection;
				// Scenes are requested only once a connection exists, since requestScenes sends
				// through it.
				requestScenes();
			}
		});
	}

	public void onEventMainThread(ScenesRefreshEvent event) {
		// Only redraws the existing rows; no new request is made.
		adapter.notifyDataSetChanged();
	}

	public void onEventMainThread(ScenesDownloadedEvent event) {
		WearApp.getInstance().log("scenes downloaded");
		WearMessage message = event.getMessage();
		if (message.isSuccess()) {
			WearApp.getInstance().log("scenes downloaded success");
			scenes = ScenesListParser.parse(event);
			// An empty list still goes on to updateList, so polling starts either way; a missing
			// list has nothing to show or poll.
			if (isEmpty())
				showError(getResources().getString(R.string.no_scenes));
			else
				showList();
			if (scenes.getScenes() != null)
				updateList(scenes.getHcSystemSerializedName());
		} else {
			// A failed reply shows its error text and leaves the adapter and poller as they were.
			showError(message.getErrorMessage());
		}
	}

	private void updateList(String hcSerializedName) {
		WearApp.getInstance().log("update scenes list size: " + scenes.getScenes().size());
		logScenes();
		ScenesSource source = new ScenesSource(connection, scenes.getHcSystemSerializedName());
		SceneImageLoader imageLoader = new SceneImageLoader(new SceneImageSource(this));
		// The adapter doubles as the first-load flag: null means no list has been shown yet.
		if (sceneList.getAdapter() == null) {
			adapter = new ScenesAdapter(LayoutInflater.from(this), scenes.getScenes(), imageLoader, hcSerializedName);
			sceneList.setAdapter(adapter);
			sceneList.setClickListener(this);
		} else {
			// Later replies reuse the adapter and click listener and only swap in the new list,
			// with a toast saying it changed.
			adapter.setScenes(scenes);
			Toast.makeText(this, R.string.list_updated, Toast.LENGTH_SHORT).show();
		}
		// Runs after each reply with a list, replacing any running poller with one built on the
		// new source and loader.
		startPolling(source, imageLoader);
	}

	private void requestScenes() {
		// A refresh with a list already on screen skips the spinner, so the old list stays visible
		// until the reply.
		if (sceneList.getAdapter() == null) showProgress();
		connection.sendMessage("/GET_SCENES", new WearMessage(true, "", ""), new SendFailureListener() {
			@Override public void onSendFailure() {
				// A failed send replaces whatever is shown with the error text.
				showError(getResources().getString(R.string.cannot_download_scenes));
			}
		});
	}

	private void logScenes() {
		for (SceneViewModel scene : scenes.getScenes()) {
			WearApp.getInstance().log(scene.toString());
		}
	}

	private boolean isEmpty() {
		return scenes.getScenes() == null || scenes.getScenes().size() == 0;
	}

	private void showList() {
		WearApp.getInstance().log("show list visibility");
		progressContainer.setVisibility(View.INVISIBLE);
		errorView.setVisibility(View.INVISIBLE);
		sceneList.setVisibility(View.VISIBLE);
	}

	private void showProgress() {
		WearApp.getInstance().log("show progress visibility");
		progressContainer.setVisibility(View.VISIBLE);
		// The list's visibility is left as it is.
		errorView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onPause() {
		// Pausing the poller and unregistering stop updates while the screen is hidden; events
		// posted meanwhile do not reach this activity.
		if (poller != null) {
			poller.pause();
		}
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh connection is made on every resume, which triggers a new scene request and, on
		// success, a new poller through updateList.
		connect();
		// The existing poller is resumed and started again; a new reply from the connection made
		// above replaces it through startPolling.
		if (poller != null) {
			poller.resume();
			poller.start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// wrist gestures move the selection and run the selected scene
		switch (keyCode) {
			case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:
				// At the first item the gesture stays put: index 0 gives -1, which is clamped back
				// to 0.
				int selectedTemp = selectedIndex - 1;
				selectedIndex = selectedTemp < 0 ? 0 : selectedTemp;
				sceneList.scrollToPosition(selectedIndex);
				break;
			case KeyEvent.KEYCODE_NAVIGATE_NEXT:
				// With no list loaded yet there is nothing to move to.
				if (sceneList.getAdapter() == null)
					break;
				selectedTemp = selectedIndex + 1;
				// Clamped to the last item; with an empty adapter this gives -1, which
				// NAVIGATE_IN skips.
				selectedIndex = selectedTemp >= sceneList.getAdapter().getItemCount() ? sceneList.getAdapter().getItemCount() - 1 : selectedTemp;
				sceneList.scrollToPosition(selectedIndex);
				break;
			case KeyEvent.KEYCODE_NAVIGATE_IN:
				// Runs the scene at the tracked index, which tracks wrist gestures only and not
				// touch scrolling; nothing runs while the list has no scene there.
				if (scenes == null || scenes.getScenes() == null || selectedIndex < 0 || selectedIndex >= scenes.getScenes().size())
					break;
				runScene(new RunSceneData(scenes.getScenes().get(selectedIndex).getId(), scenes.getHcSystemSerializedName()));
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		// Handled gestures are consumed by returning true; other keys go to the default handling.
		return true;
	}
}
