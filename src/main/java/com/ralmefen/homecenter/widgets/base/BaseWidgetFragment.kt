/*
 * Serves as the base for widget configuration screens that list items to choose from. It inflates
 * a shared selection layout, lets subclasses fill it, and offers helpers for the progress and
 * error states. getItemsCallback sends a success to parseResultAndShow and a failure to
 * handleError, so a subclass can hand it to a bridge action started from setupList. Every helper
 * finds its views through requireView, so the helpers may run only while the fragment's view
 * exists, which means after onCreateView and before the view is destroyed.
 */
package com.ralmefen.homecenter.widgets.base

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import com.ralmefen.homecenter.MainActivity
import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.bridge.AsyncCallback
import com.ralmefen.homecenter.bridge.BridgeActionDispatcher
import com.ralmefen.homecenter.errors.TranslatedError
import com.ralmefen.homecenter.hc.HcRepository

import org.koin.android.ext.android.inject

abstract class BaseWidgetFragment : Fragment() {

    /**
     * Koin resolves both lazily, on their first access.
     */
    protected val bridgeActionDispatcher: BridgeActionDispatcher by inject()
    protected val hcRepository: HcRepository by inject()

    /**
     * One callback object serves every request, so all results go through the same two abstract
     * methods.
     */
    protected val getItemsCallback: AsyncCallback<Any, TranslatedError> = object : AsyncCallback<Any, TranslatedError> {
        override fun onSuccess(result: Any) {
            parseResultAndShow(result)
        }

        override fun onFailure(error: TranslatedError) {
            handleError(error)
        }
    }

    /**
     * setupList runs here and not in onCreateView, so subclasses can look up views in the layout
     * that has already been inflated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupList()
    }

    abstract fun handleError(error: TranslatedError)

    abstract fun setupList()

    abstract fun parseResultAndShow(result: Any)

    protected fun setTitle(@StringRes resId: Int) {
        requireView().findViewById<TextView>(R.id.widgetSelectionTitle).text = getString(resId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_widget_select_item, container, false)
    }

    /**
     * Hides the spinner, reveals the error block and puts the error's message in the text view.
     * The title and image are left for one of the show helpers to fill.
     */
    protected fun prepareErrorLayoutWithMessage(error: TranslatedError) {
        hideProgress()
        requireView().findViewById<LinearLayout>(R.id.errorLayout).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.errorText).text = error.message
    }

    protected fun hideProgress() {
        requireView().findViewById<ProgressBar>(R.id.listProgress).visibility = View.GONE
    }

    /**
     * All three show helpers fill the same image, title and text views with fixed strings and then
     * reveal the button that opens MainActivity.
     */
    protected fun showWidgetsNotAcceptedError() {
        requireView().findViewById<ImageView>(R.id.errorImage).setImageResource(R.drawable.ic_widgets_not_accepted)
        requireView().findViewById<TextView>(R.id.errorTitle).text = getString(R.string.widgets_not_accepted_title)
        requireView().findViewById<TextView>(R.id.errorText).text = getString(R.string.widgets_not_accepted_text)
        showOpenAppButton()
    }

    protected fun showUserNotLoggedError() {
        requireView().findViewById<ImageView>(R.id.errorImage).setImageResource(R.drawable.ic_no_hc)
        requireView().findViewById<TextView>(R.id.errorTitle).text = getString(R.string.widget_no_hc_title)
        requireView().findViewById<TextView>(R.id.errorText).text = getString(R.string.widget_no_hc_configured)
        showOpenAppButton()
    }

    protected fun showTosNotAcceptedError() {
        requireView().findViewById<ImageView>(R.id.errorImage).setImageResource(R.drawable.ic_widgets_not_accepted)
        requireView().findViewById<TextView>(R.id.errorTitle).text = getString(R.string.widget_tos_not_accepted_title)
        requireView().findViewById<TextView>(R.id.errorText).text = getString(R.string.widget_tos_not_accepted_text)
        showOpenAppButton()
    }

    /**
     * The button starts MainActivity using the fragment's context.
     */
    private fun showOpenAppButton() {
        requireView().findViewById<Button>(R.id.openAppButton).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.openAppButton).setOnClickListener {
            startActivity(Intent(context, MainActivity::class.java))
        }
    }

    /**
     * Unlike the other error helpers, this one sets no text and no button, so any message already
     * put there by prepareErrorLayoutWithMessage stays.
     */
    protected fun showOtherError() {
        requireView().findViewById<TextView>(R.id.errorTitle).text = getString(R.string.error)
        requireView().findViewById<ImageView>(R.id.errorImage).setImageResource(R.drawable.ic_error)
    }

    /**
     * The host activity is cast here. If the fragment is hosted anywhere but a
     * BaseWidgetConfigurationActivity the cast throws, and it also throws when the fragment is
     * detached and activity is null.
     */
    protected fun getWidgetId(): Int {
        return (activity as BaseWidgetConfigurationActivity).widgetId
    }
}
