/*
 * Widget configuration screen. It sets the layout, lets the base class record which widget is
 * being configured, then puts HeatingZoneSelectFragment into the container.
 */
package com.ralmefen.homecenter.widgets.heatingzone.ui

import android.os.Bundle
import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.widgets.base.BaseWidgetConfigurationActivity

class WidgetHeatingZoneConfigurationActivity : BaseWidgetConfigurationActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_configuration_widget)
		initIdOfCurrentWidget()
		showHeatingZoneSelectFragment()
	}

	private fun showHeatingZoneSelectFragment() {
		val manager = supportFragmentManager
		val ft = manager.beginTransaction()
		// This runs on every onCreate, including recreation, so a fresh fragment replaces whatever
		// is in the container.
		ft.replace(R.id.container, HeatingZoneSelectFragment())
		// The back-stack entry is named by the KClass string of the fragment.
		ft.addToBackStack(HeatingZoneSelectFragment::class.toString())
		ft.commit()
	}
}
