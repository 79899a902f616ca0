/*
 * A list row that highlights itself while centred in a WearableListView: the centred row shows its
 * name and icon at full opacity with the icon grown to 1.2 times, and other rows fade to 0.4 with
 * the icon back at normal size, both over 32 ms.
 */
package com.ralmefen.homecenter.wear.scenes;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmefen.homecenter.R;

public class SceneListItemLayout extends LinearLayout implements WearableListView.OnCenterProximityListener {

	private TextView nameView;
	private ImageView iconView;

	public SceneListItemLayout(Context context) {
		this(context, null);
	}

	public SceneListItemLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SceneListItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		iconView = findViewById(R.id.image);
		nameView = findViewById(R.id.name);
	}

	@Override
	public void onCenterPosition(boolean selected) {
		nameView.setAlpha(1f);
		iconView.setAlpha(1f);
		iconView.animate().scaleX(1.2f).scaleY(1.2f).setDuration(32);
	}

	@Override
	public void onNonCenterPosition(boolean selected) {
		nameView.setAlpha(0.4f);
		iconView.setAlpha(0.4f);
		iconView.animate().scaleX(1f).scaleY(1f).setDuration(32);
	}
}
