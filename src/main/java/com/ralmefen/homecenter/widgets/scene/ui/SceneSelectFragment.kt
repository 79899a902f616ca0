/*
 * Lets the user pick a scene while a scene widget is being configured. setupList dispatches a
 * getScenes request whose answer returns through the inherited getItemsCallback, and this class
 * overrides parseResultAndShow for a result and handleError for a TranslatedError. On success it
 * stores hashed copies of the response's apiVersion, hcSerial and login in hcRepository, then
 * fills a RecyclerView. A click on a row creates the widget for the current widget id with the
 * stored hashed serial and login. Both outcomes switch to the UI thread before touching views.
 */
package com.ralmefen.homecenter.widgets.scene.ui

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
import com.ralmefen.homecenter.hc.isApi5000
import com.ralmefen.homecenter.utils.empty
import com.ralmefen.homecenter.widgets.base.BaseWidgetFragment
import com.ralmefen.homecenter.widgets.scene.Scene
import com.ralmefen.homecenter.widgets.scene.SceneWidgetView
import com.ralmefen.homecenter.widgets.scene.actions.GetScenesAction
import com.ralmefen.homecenter.widgets.scene.actions.GetScenesActionResponse
import com.ralmefen.homecenter.widgets.scene.errors.NoScenesError

import io.reactivex.rxkotlin.subscribeBy

import org.koin.android.ext.android.inject

import timber.log.Timber

class SceneSelectFragment : BaseWidgetFragment() {

    private val sceneWidgetView: SceneWidgetView by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(R.string.widget_scene_select)
    }

    override fun setupList() {
        Timber.v("setupScenesList()")
        // The answer arrives asynchronously, so nothing here touches the views.
        bridgeActionDispatcher.dispatch(Source.WIDGET, GetScenesAction(getItemsCallback))
    }

    override fun handleError(error: TranslatedError) {
        Timber.v("getScenes() onFailure: ${error.message}")
        // A failure that arrives while the fragment is not visible is dropped, because the error
        // views below need a shown view.
        if (!isVisible) {
            return
        }
        activity?.runOnUiThread {
            prepareErrorLayoutWithMessage(error)
            // The first matching branch wins, and any error type not listed falls through to the
            // generic message.
            when (error) {
                is UserNotLoggedError -> showUserNotLoggedError()
                is AcceptanceError -> showWidgetsNotAcceptedError()
                is NoScenesError -> showNoScenesError()
                is TosNotAcceptedError -> showTosNotAcceptedError()
                else -> showOtherError()
            }
        }
    }

    private fun showNoScenesError() {
        requireView().findViewById<TextView>(R.id.errorTitle).text = getString(R.string.widget_scene_no_scenes_title)
        requireView().findViewById<TextView>(R.id.errorText).text = getString(R.string.widget_scene_no_scenes_text)
        requireView().findViewById<ImageView>(R.id.errorImage).setImageResource(R.drawable.ic_no_scenes)
    }

    override fun parseResultAndShow(result: Any) {
        Timber.v("getScenes() onSuccess: $result")
        // Unchecked cast: any other result type throws ClassCastException here, and the smart cast
        // lets the next lines read the response fields.
        result as GetScenesActionResponse
        // Null fields are passed as String.empty(), so all three repository saves run on every
        // successful response.
        hcRepository.hashAndSaveApiVersion(result.apiVersion ?: String.empty())
        hcRepository.hashAndSaveHcSerial(result.hcSerial ?: String.empty())
        hcRepository.hashAndSaveLogin(result.login ?: String.empty())
        updateList(result.scenes)
    }

    private fun updateList(scenes: List<Scene>) {
        // Views may only be touched on the UI thread; if the activity is gone, the progress is
        // never hidden and the list is never shown.
        activity?.runOnUiThread {
            hideProgress()
            setupListWithDownloadedScenes(scenes)
        }
    }

    private fun setupListWithDownloadedScenes(allScenes: List<Scene>) {
        // isApi5000 is read once, when the list is built, and decides which default icon rows fall
        // back to.
        val adapter = SceneWidgetAdapter(allScenes, hcRepository.isApi5000())
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.widgetSceneSelectionList)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.widgetSceneSelectionList).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.widgetSceneSelectionList).adapter = adapter
        // Each row click, already throttled in the adapter, emits that row's Scene here.
        adapter.sceneSubject.subscribeBy(
            onNext = {
                Timber.v("scene clicked $it")
                activity?.let { activity ->
                    val hashedHcSerial = hcRepository.hashedHcSerial
                    val hashedLogin = hcRepository.hashedLogin
                    // The hashed serial and login were saved in parseResultAndShow before this
                    // list was built.
                    sceneWidgetView.createWidget(it, getWidgetId(), hashedHcSerial, hashedLogin, activity)
                }
            }
        )
    }

}
