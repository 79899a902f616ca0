/*
 * Lets the user pick a heating zone for a home-screen widget. setupList sends a
 * GetHeatingZonesAction through the bridge with the base class's getItemsCallback. The overridden
 * parseResultAndShow handles the response and handleError handles failures. On success, the hub
 * serial and login are hashed and stored in hcRepository, and then the zone list is shown on the
 * UI thread. Tapping a zone creates the widget from the widget id and those stored hashed values,
 * so saving must happen before the list appears.
 */
package com.ralmefen.homecenter.widgets.heatingzone.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.bridge.Source
import com.ralmefen.homecenter.bridge.errors.AcceptanceError
import com.ralmefen.homecenter.bridge.errors.TosNotAcceptedError
import com.ralmefen.homecenter.bridge.errors.UserNotLoggedError
import com.ralmefen.homecenter.errors.TranslatedError
import com.ralmefen.homecenter.utils.empty
import com.ralmefen.homecenter.widgets.base.BaseWidgetFragment
import com.ralmefen.homecenter.widgets.heatingzone.HeatingZone
import com.ralmefen.homecenter.widgets.heatingzone.HeatingZoneWidgetView
import com.ralmefen.homecenter.widgets.heatingzone.actions.GetHeatingZonesAction
import com.ralmefen.homecenter.widgets.heatingzone.actions.GetHeatingZonesActionResponse
import com.ralmefen.homecenter.widgets.heatingzone.errors.NoHeatingZonesError
import io.reactivex.rxkotlin.subscribeBy
import org.koin.android.ext.android.inject
import timber.log.Timber

class HeatingZoneSelectFragment : BaseWidgetFragment() {
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		setTitle(R.string.widget_heating_zone_select)
	}

	override fun setupList() {
		Timber.v("setupHeatingZoneList()")

		bridgeActionDispatcher.dispatch(Source.WIDGET, GetHeatingZonesAction(getItemsCallback))
	}

	override fun handleError(
			error: TranslatedError) {
		Timber.v("getHeatingZones() onFailure: ${error.message}")
		// Errors that arrive while the fragment is not visible are only logged, and no error
		// layout is shown.
		if (isVisible) {
			// The UI work is posted to the UI thread because the callback thread is not fixed
			// here. If the fragment has no activity, nothing runs.
			activity?.runOnUiThread {
				// This must run before the branch below, because showNoZonesError overwrites the
				// title, text and image on the layout it prepares.
				prepareErrorLayoutWithMessage(error)
				when (error) {
					is UserNotLoggedError -> {
						showUserNotLoggedError()
					}
					is AcceptanceError -> {
						showWidgetsNotAcceptedError()
					}
					is NoHeatingZonesError -> {
						showNoZonesError()
					}
					is TosNotAcceptedError -> {
						showTosNotAcceptedError()
					}
					else -> {
						showOtherError()
					}
				}
			}
		}
	}

	private fun showNoZonesError() {
		requireView().findViewById<TextView>(R.id.errorTitle).text =
				getString(R.string.widget_heating_no_zones_title)
		requireView().findViewById<TextView>(R.id.errorText).text =
				getString(R.string.widget_heating_no_zones_text)
		(requireView().findViewById<ImageView>(R.id.errorImage)).setImageResource(
				R.drawable.ic_no_zones)
	}

	override fun parseResultAndShow(result: Any) {
		Timber.v("getHeatingZones() onSuccess: $result")

		// Any result of another type throws ClassCastException at this cast.
		val response = result as GetHeatingZonesActionResponse

		// A null serial or login is stored as an empty string. Both saves run before updateList,
		// so the click handler reads the hashed values already set for this response.
		hcRepository.hashAndSaveHcSerial(response.hcSerial ?: String.empty())
		hcRepository.hashAndSaveLogin(response.login ?: String.empty())

		// A null zones field shows an empty list instead of failing.
		updateList(response.zones.orEmpty())
	}

	private fun updateList(items: List<HeatingZone>) {
		activity?.runOnUiThread {
			hideProgress()
			setupListWithDownloadedZones(items)
		}
	}

	private fun setupListWithDownloadedZones(
			items: List<HeatingZone>) {
		// Each call builds a new adapter, which has its own subject, and the subscription below
		// listens to that subject.
		val adapter = HeatingZoneWidgetAdapter(items)
		requireView().findViewById<RecyclerView>(R.id.widgetSceneSelectionList).layoutManager =
				LinearLayoutManager(context, RecyclerView.VERTICAL, false)

		requireView().findViewById<RecyclerView>(R.id.widgetSceneSelectionList)
				.setHasFixedSize(true)
		requireView().findViewById<RecyclerView>(R.id.widgetSceneSelectionList).adapter = adapter

		// Each zone emitted by a row tap becomes a widget for getWidgetId(). The tap is ignored if
		// the fragment is detached from its activity.
		adapter.heatingZoneSubject
				.subscribeBy(onNext = {
					Timber.v("scene clicked $it")
					activity?.let { activity ->
						heatingZoneWidgetView.createWidget(
								it, getWidgetId(),
								hcRepository.hashedHcSerial,
								hcRepository.hashedLogin,
								activity
						)
					}
				})
	}

	/**
	 * Koin resolves this lazily on first use, which happens inside the click handler.
	 */
	private val heatingZoneWidgetView: HeatingZoneWidgetView by inject()
}
