/*
 * Shows a dialog where the user sets a manual temperature and duration for the heating zone behind
 * one home-screen widget, then sends that override to the bridge. show() puts the widget id into
 * the fragment arguments. onViewCreated reads the id back, loads the widget's stored data, and
 * only then builds the title, buttons and the two barrel pickers, since each of these reads that
 * data. On save, the selected items become a SetManualAction dispatched with source WIDGET.
 * Success sends a REFRESH request for the widget to WidgetHeatingZoneActionService and finishes
 * the host activity. Failure shows a toast and leaves the dialog open.
 */
package com.ralmefen.homecenter.widgets.heatingzone.ui

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.bridge.BridgeActionDispatcher
import com.ralmefen.homecenter.bridge.Source
import com.ralmefen.homecenter.bridge.AsyncCallback
import com.ralmefen.homecenter.errors.TranslatedError
import com.ralmefen.homecenter.ui.barrelPicker.BarrelPicker
import com.ralmefen.homecenter.ui.barrelPicker.ISelectionItem
import com.ralmefen.homecenter.ui.barrelPicker.Selector
import com.ralmefen.homecenter.ui.barrelPicker.TemperatureSelectionItem
import com.ralmefen.homecenter.ui.barrelPicker.TimeSelectionItem
import com.ralmefen.homecenter.utils.empty
import com.ralmefen.homecenter.widgets.WidgetHelper
import com.ralmefen.homecenter.widgets.WidgetRepository
import com.ralmefen.homecenter.widgets.heatingzone.HeatingZoneWidgetStoredData
import com.ralmefen.homecenter.widgets.heatingzone.TemperatureType
import com.ralmefen.homecenter.widgets.heatingzone.WidgetHeatingZoneActionService
import com.ralmefen.homecenter.widgets.heatingzone.actions.SetManualAction

import org.koin.android.ext.android.inject

import timber.log.Timber

class HeatingManualDialogFragment : DialogFragment() {
    /**
     * Falls back to an empty title when no stored data is loaded.
     */
    private val title: String
        get() = storedData?.name ?: String.empty()

    /**
     * Read from the arguments in onViewCreated; it stays 0 if the argument is missing.
     */
    var widgetId: Int = 0
        private set

    /**
     * Null until onViewCreated loads it, and every reader handles null.
     */
    private var storedData: HeatingZoneWidgetStoredData? = null

    private val widgetRepository: WidgetRepository by inject()

    private val bridgeActionDispatcher: BridgeActionDispatcher by inject()

    private val widgetHelper: WidgetHelper by inject()

    companion object Factory {
        // The argument key "WIDGET_ID" must match the one read in onViewCreated. The fragment is
        // tagged with its simple class name.
        fun show(activity: FragmentActivity, widgetId: Int): HeatingManualDialogFragment {
            val name = HeatingManualDialogFragment::class.java.name
            val arguments = Bundle().apply {
                putInt("WIDGET_ID", widgetId)
            }
            val fragment =
                Fragment.instantiate(activity, name, arguments) as HeatingManualDialogFragment
            fragment.show(activity.supportFragmentManager, fragment.javaClass.simpleName)
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Must run before the dialog gets this view as its content; asking for a window feature
        // afterwards throws.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // The outer shell layout is inflated without a parent, and the content layout from
        // getContentLayoutResId is nested inside its dialogOuterWindow frame.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.activity_widget_thermostat, null, false)
        val outerWindow = view.findViewById<FrameLayout>(R.id.dialogOuterWindow)
        outerWindow.addView(
            LayoutInflater.from(view.context).inflate(
                getContentLayoutResId(),
                null,
                false
            )
        )
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A transparent window background leaves only the inflated layout visible, with no default
        // dialog background behind it.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // getInt yields 0 when the key is absent, and the elvis operator covers null arguments.
        widgetId = arguments?.getInt("WIDGET_ID") ?: 0
        storedData = widgetRepository.getWidgetData(widgetId, HeatingZoneWidgetStoredData::class.java)
        // Both calls must come after storedData is loaded, because the title and the temperature
        // range depend on it.
        initView()
        setPickers()
    }

    private fun initView() {
        requireView().findViewById<Button>(R.id.saveButton).setOnClickListener { saveChanges() }
        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            hideDialog()
        }
        requireView().findViewById<TextView>(R.id.dialogThermostatTitle).text =
            title
    }

    private fun saveChanges() {
        // The casts rely on setPickers having filled the first picker with
        // TemperatureSelectionItem entries and the second with TimeSelectionItem entries.
        val temperatureItem =
            requireView().findViewById<BarrelPicker>(R.id.firstPicker).getCurrentItem() as TemperatureSelectionItem
        val manualOverrideItem =
            requireView().findViewById<BarrelPicker>(R.id.secondPicker).getCurrentItem() as TimeSelectionItem
        val manualHeatingZoneOverrideTemperature = temperatureItem.temperature
        // Duration in seconds, as produced by generateTimeList; for example, the third entry gives
        // 10800.
        val time = manualOverrideItem.time
        sendHeatingZoneData(time, manualHeatingZoneOverrideTemperature)
    }

    private fun sendHeatingZoneData(time: Int, manualHeatingZoneOverrideTemperature: Int) {
        // Without stored data, nothing is dispatched and the dialog stays open.
        storedData?.let {
            val setManualAction =
                SetManualAction(
                    it.heatingZoneId,
                    time,
                    manualHeatingZoneOverrideTemperature,
                    object : AsyncCallback<Any, TranslatedError> {
                        override fun onSuccess(result: Any) {
                            // Targets the action service with the REFRESH action, so the widget
                            // for this id is redrawn with the new setting.
                            val refreshIntent =
                                Intent(
                                    activity?.applicationContext,
                                    WidgetHeatingZoneActionService::class.java
                                ).apply {
                                    action = "REFRESH"
                                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                                }
                            try {
                                // If the fragment has no context, the refresh is skipped, but the
                                // dialog is still closed below.
                                context?.let { context ->
                                    val pendingIntentRefresh =
                                        widgetHelper.getForegroundService(
                                            context,
                                            widgetId,
                                            refreshIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT
                                        )
                                    pendingIntentRefresh.send()
                                }
                            } catch (e: PendingIntent.CanceledException) {
                                e.printStackTrace()
                            }
                            hideDialog()
                        }

                        override fun onFailure(error: TranslatedError) {
                            // The toast is posted to the UI thread. The dialog is not closed here,
                            // so the user can retry.
                            activity?.runOnUiThread {
                                Toast.makeText(
                                    context,
                                    error.message,
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }
                    })
            bridgeActionDispatcher.dispatch(Source.WIDGET, setManualAction)
        }
    }

    internal fun hideDialog() {
        // Finishes the hosting activity instead of dismissing the fragment, so the dialog goes
        // away together with that activity.
        activity?.finish()
    }

    private fun setPickers() {
        // Both selectors start at index 0, so the defaults are the lowest temperature (4 °C or 39
        // °F) and one hour.
        val firstPickerSelector = Selector(
            R.string.temperature,
            generateTemperatureList(),
            0
        )
        val secondSelector = Selector(R.string.time, generateTimeList(), 0)
        setSelectionBarrel(requireView().findViewById(R.id.firstPicker), firstPickerSelector)
        setSelectionBarrel(requireView().findViewById(R.id.secondPicker), secondSelector)
        makePickersVisible()
    }

    private fun generateTemperatureList(): List<ISelectionItem> {
        // Selectable range and unit symbol depend on the zone's temperature unit
        val (min, max, symbol) = if (isCelsius()) {
            // Celsius yields 27 items (4..30) and Fahrenheit yields 48 items (39..86). Both range
            // ends are inclusive.
            Triple(4, 30, "\u00b0C")
        } else {
            Triple(39, 86, "\u00b0F")
        }
        val list = ArrayList<ISelectionItem>()
        for (i in min..max) {
            list.add(TemperatureSelectionItem(i, symbol))
        }
        return list
    }

    /**
     * Missing stored data, or any type other than CELSIUS, counts as Fahrenheit.
     */
    private fun isCelsius() = storedData?.temperatureType == TemperatureType.CELSIUS

    private fun generateTimeList(): List<ISelectionItem> {
        val list = ArrayList<ISelectionItem>()
        // Whole hours from 1 to 24, stored as seconds: 3600 up to 86400, for 24 items in total.
        for (i in 1..24) {
            list.add(TimeSelectionItem(i * 3600))
        }
        return list
    }

    private fun setSelectionBarrel(barrelPicker: BarrelPicker?, selector: Selector?) {
        Timber.v("set picker: $selector")
        // A missing picker or selector is skipped without error, leaving that picker unfilled.
        if (barrelPicker != null && selector != null) {
            barrelPicker.setTitle(selector.titleResId)
            barrelPicker.setItems(selector.items)
            barrelPicker.setCurrentItemIndex(selector.selectedPosition)
        }
    }

    private fun makePickersVisible() {
        // The pickers are shown only after their items and selected index are set.
        requireView().findViewById<BarrelPicker>(R.id.firstPicker).visibility = View.VISIBLE
        requireView().findViewById<BarrelPicker>(R.id.secondPicker).visibility = View.VISIBLE
    }

    /**
     * onCreateView inflates this layout into the shell's outer frame, so it supplies the picker
     * and button views that the rest of the class looks up.
     */
    @LayoutRes
    fun getContentLayoutResId() =
        R.layout.fragment_heating_widget_dialog
}
