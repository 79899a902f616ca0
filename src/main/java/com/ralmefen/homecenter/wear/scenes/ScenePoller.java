package com.ralmefen.homecenter.wear.scenes;

import android.os.Handler;
import android.os.Looper;

import com.ralmefen.homecenter.wear.data.SceneImageLoader;
import com.ralmefen.homecenter.wear.data.ScenesSource;
import com.ralmefen.homecenter.wearcommons.model.GetSceneData;
import com.ralmefen.homecenter.wearcommons.model.SceneViewModel;
import com.ralmefen.homecenter.wearcommons.model.ScenesList;

/**
 * Asks the phone, round after round, for the image of every scene that has none saved yet, until
 * all have arrived. Runs on the main thread.
 */
public class ScenePoller {

	private static final long ROUND_INTERVAL_MS = 5000;

	private final ScenesSource source;
	private final SceneImageLoader imageLoader;
	private final ScenesList scenes;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable round = this::pollRound;
	private boolean paused = false;
	private boolean cancelled = false;

	public ScenePoller(ScenesSource source, SceneImageLoader imageLoader, ScenesList scenes) {
		this.source = source;
		this.imageLoader = imageLoader;
		this.scenes = scenes;
	}

	private void pollRound() {
		// A paused or cancelled round neither requests nor reschedules. Resume only clears the
		// flag; start must be called to poll again.
		if (paused || cancelled) {
			return;
		}
		boolean missing = false;
		for (SceneViewModel scene : scenes.getScenes()) {
			// One request per missing image per round, every ROUND_INTERVAL_MS while any is
			// missing.
			if (imageLoader.getBitmap(new GetSceneData(scenes.getHcSystemSerializedName(), scene.getPath())) == null) {
				source.requestImage(scene);
				missing = true;
			}
		}
		// Once every image is saved, nothing schedules another round.
		if (missing) {
			handler.postDelayed(round, ROUND_INTERVAL_MS);
		}
	}

	/**
	 * Runs a round now; a round already waiting is dropped.
	 */
	public void start() {
		// Removing first keeps a single chain of rounds from running twice.
		handler.removeCallbacks(round);
		handler.post(round);
	}

	public void pause() {
		paused = true;
		handler.removeCallbacks(round);
	}

	public void resume() {
		paused = false;
	}

	/**
	 * Stops for good; resume does not undo it.
	 */
	public void cancel() {
		cancelled = true;
		handler.removeCallbacks(round);
	}
}
