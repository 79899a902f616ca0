/*
 * Confirms and runs one scene: it reads the scene as JSON from the "RUN_SCENE_DATA" extra, runs a
 * short cancellable countdown while connecting, and when the countdown ends sends "/SCENE_CLICKED"
 * with that JSON. A tap during the countdown sets cancelled so nothing is sent; a missing
 * connection or a failed send posts a failed SceneClickedEvent instead. A SceneClickedEvent
 * delivered to onEventMainThread swaps the dialog for a success or error image before closing.
 */
package com.ralmefen.homecenter.wear.scenes;

import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.DelayedConfirmationView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import common.core.util.json.JsonHelper;

import com.ralmefen.homecenter.R;
import com.ralmefen.homecenter.wear.BaseActivity;
import com.ralmefen.homecenter.wear.ConnectionListener;
import com.ralmefen.homecenter.wear.SendFailureListener;
import com.ralmefen.homecenter.wear.WearApp;
import com.ralmefen.homecenter.wear.WearConnection;
import com.ralmefen.homecenter.wear.events.responses.SceneClickedEvent;
import com.ralmefen.homecenter.wearcommons.model.RunSceneData;
import com.ralmefen.homecenter.wearcommons.model.WearMessage;

import de.greenrobot.event.EventBus;

public class ProgressActivity extends BaseActivity {

	private WearConnection connection;
	private RunSceneData sceneData;
	/**
	 * Set once the user taps the countdown and checked when the timer finishes, so a cancelled
	 * scene is never sent.
	 */
	private boolean cancelled = false;
	private TextView titleView;
	private ProgressBar progressBar;
	private Handler handler = new Handler();
	private DelayedConfirmationView confirmation;

	/**
	 * Attached in the running state, after the message has been handed to the connection, so a tap
	 * here only schedules closing.
	 */
	View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			WearApp.getInstance().log("on click cancel dialog");
			closeAfterDelay();
		}
	};

	private void showResult(SceneClickedEvent event) {
		findViewById(R.id.frame_layout).setVisibility(View.GONE);
		findViewById(R.id.status).setVisibility(View.VISIBLE);
		if (!event.isSuccess()) {
			findViewById(R.id.image).setBackgroundResource(R.drawable.error);
			showMessage(event.getMessage());
		} else {
			findViewById(R.id.image).setBackgroundResource(R.drawable.accepted);
		}
	}

	private void showMessage(String message) {
		TextView messageView = findViewById(R.id.message);
		messageView.setVisibility(View.VISIBLE);
		messageView.setText(message);
		// Messages longer than 25 characters drop to 15 sp; a 30-character error shrinks, a
		// 20-character one keeps the layout size.
		if (message.length() > 25) {
			messageView.setTextSize(15);
		}
	}

	/**
	 * The connection arrives through the callback and is kept in the field that onTimerFinished
	 * checks; a connection error only schedules closing.
	 */
	private void connect() {
		WearConnection.connect(getApplicationContext(), new ConnectionListener() {
			@Override
			public void onConnectionError(int resId) {
				closeAfterDelay();
			}

			@Override
			public void onConnected(WearConnection connection) {
				ProgressActivity.this.connection = connection;
			}
		});
	}

	private void initViews() {
		titleView = findViewById(R.id.title);
		progressBar = findViewById(R.id.progressBar);
		confirmation = findViewById(R.id.delayed_confirm);
		showCancelState();

		titleView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				closeAfterDelay();
			}
		});

		confirmation.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
			// countdown elapsed without cancelling: run the scene
			@Override public void onTimerFinished(View view) {
				if (cancelled) {
					return;
				}
				showRunningState();
				// The connection must have arrived during the 1665 ms countdown; if it has not,
				// the phone counts as unreachable.
				if (connection == null) {
					// The failure is posted on the event bus so onEventMainThread can show the
					// error image and message the same way as any other result.
					EventBus.getDefault().post(new SceneClickedEvent(false, getResources().getString(R.string.no_nodes)));
					closeAfterDelay();
					return;
				}
				connection.sendMessage("/SCENE_CLICKED", new WearMessage(true, JsonHelper.getGson().toJson(sceneData), ""), new SendFailureListener() {
					@Override public void onSendFailure() {
						EventBus.getDefault().post(new SceneClickedEvent(false, getResources().getString(R.string.no_nodes)));
						closeAfterDelay();
					}
				});
			}

			// tapped during the countdown: cancel
			@Override public void onTimerSelected(View view) {
				cancelled = true;
				findViewById(R.id.frame_layout).setVisibility(View.GONE);
				findViewById(R.id.status).setVisibility(View.VISIBLE);
				findViewById(R.id.image).setBackgroundResource(R.drawable.cancelled);
				closeAfterDelay();
			}
		});
	}

	private void readSceneData() {
		try {
			// Any failure here, such as missing extras or unparseable JSON, schedules closing, but
			// the rest of onCreate still runs.
			String sceneDataJson = getIntent().getExtras().getString("RUN_SCENE_DATA");
			sceneData = JsonHelper.getGson().fromJson(sceneDataJson, RunSceneData.class);
		} catch (Exception e) {
			closeAfterDelay();
		}
	}

	private void showCancelState() {
		progressBar.setVisibility(View.GONE);
		titleView.setText(R.string.cancel);
		titleView.setVisibility(View.VISIBLE);
		confirmation.setVisibility(View.VISIBLE);
	}

	private void showRunningState() {
		progressBar.setVisibility(View.VISIBLE);
		titleView.setText(R.string.running_scene);
		// Replaces the title tap listener set in initViews, and the progress bar gets the same
		// one.
		titleView.setOnClickListener(cancelListener);
		confirmation.setVisibility(View.GONE);
		progressBar.setOnClickListener(cancelListener);
	}

	/**
	 * Each call posts its own finish 1500 ms later on the main-thread handler, so the result or
	 * cancelled image stays visible for that time.
	 */
	public void closeAfterDelay() {
		handler.postDelayed(() -> {
			WearApp.getInstance().log("closing");
			finish();
        }, 1500);
	}

	public void startConfirmation() {
		confirmation.setTotalTimeMs(1665);
		confirmation.start();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_action_dialog);
		// Order matters: views must exist before startConfirmation, and connect comes last since
		// its result is only needed when the countdown finishes.
		readSceneData();
		initViews();
		startConfirmation();
		connect();
	}

	/**
	 * Shows the outcome from whichever code posted it, including the failure paths in initViews,
	 * then schedules closing.
	 */
	public void onEventMainThread(SceneClickedEvent event) {
		showResult(event);
		closeAfterDelay();
	}
}
