/*
 * Transparent, title-less host activity. It opens HeatingManualDialogFragment for the widget id
 * from its launch intent, and it closes itself as soon as it is paused.
 */
package com.ralmefen.homecenter.widgets.heatingzone.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import androidx.fragment.app.FragmentActivity
import com.ralmefen.homecenter.R

class WidgetHeatingZonePickerActivity : FragmentActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// requestWindowFeature has to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE)
		this.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		setContentView(R.layout.activity_widget_thermostat)
	}

	override fun onStart() {
		super.onStart()
		// If the intent has no extras or no WIDGET_ID, 0 is passed. Because this is in onStart,
		// the dialog is shown again each time the activity starts.
		HeatingManualDialogFragment.show(this, intent?.extras?.getInt("WIDGET_ID") ?: 0)
	}

	override fun onPause() {
		super.onPause()
		// Finishing on pause keeps the host from staying alive behind other screens.
		finish()
	}
}
