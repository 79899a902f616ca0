/*
 * Routes messages from the paired watch by path to bridge actions dispatched with Source.WATCH,
 * and sends each result back through wearableApiModel, or through wearableApi for scene images.
 * Bodies that carry data are JSON parsed with Gson into the shared wear model classes. Scene image
 * requests go through a PublishSubject so they are handled one after another, with a delay before
 * each. A heating zone update is a two-step chain: the mode action's callback re-reads the zone on
 * success and sends its new state. A failure at either step is reported on
 * "/UPDATE_HEATING_ZONE_RESPONSE" as a WearMessage whose flag is false.
 */
package com.ralmefen.homecenter.wear

import com.ralmefen.homecenter.bridge.AsyncCallback
import com.ralmefen.homecenter.bridge.BridgeActionDispatcher
import com.ralmefen.homecenter.bridge.Source
import com.ralmefen.homecenter.bridge.errors.AcceptanceError
import com.ralmefen.homecenter.errors.TranslatedError
import com.ralmefen.homecenter.utils.empty
import com.ralmefen.homecenter.wear.actions.CheckWearPermissionAction
import com.ralmefen.homecenter.wearcommons.model.GetSceneData
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneList
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel
import com.ralmefen.homecenter.wearcommons.model.RunSceneData
import com.ralmefen.homecenter.wearcommons.model.SceneViewModel
import com.ralmefen.homecenter.wearcommons.model.ScenesList
import com.ralmefen.homecenter.wearcommons.model.WearMessage
import com.ralmefen.homecenter.wearcommons.model.WearUpdatedHeatingZone
import com.ralmefen.homecenter.widgets.heatingzone.HeatingMode
import com.ralmefen.homecenter.widgets.heatingzone.TemperatureType
import com.ralmefen.homecenter.widgets.heatingzone.actions.BackToScheduleAction
import com.ralmefen.homecenter.widgets.heatingzone.actions.GetHeatingZoneAction
import com.ralmefen.homecenter.widgets.heatingzone.actions.GetHeatingZoneActionResponse
import com.ralmefen.homecenter.widgets.heatingzone.actions.GetHeatingZonesAction
import com.ralmefen.homecenter.widgets.heatingzone.actions.GetHeatingZonesActionResponse
import com.ralmefen.homecenter.widgets.heatingzone.actions.SetManualAction
import com.ralmefen.homecenter.widgets.heatingzone.actions.SetVacationAction
import com.ralmefen.homecenter.widgets.scene.actions.GetScenesAction
import com.ralmefen.homecenter.widgets.scene.actions.GetScenesActionResponse
import com.ralmefen.homecenter.widgets.scene.actions.RunSceneAction
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Watch-facing listener whose collaborators come from Koin, so it must be created after the Koin
 * container is started.
 */
class WearableMessagesHandler : WearableListener, KoinComponent {

    /**
     * Lazily injected, so the bridge dispatcher is first resolved when the first message needs it.
     */
    private val bridgeActionDispatcher: BridgeActionDispatcher by inject()
    private val gson: Gson by inject()
    private val wearableApiModel: WearableApiModel by inject()
    private val wearableApi: WearableApi by inject()

    /**
     * Buffers raw GET_SCENE_IMAGE bodies until the pipeline in init handles them in arrival order.
     */
    private val getImageSubject: PublishSubject<String> = PublishSubject.create()

    init {
        //small delay before handling each getSceneImage message
        getImageSubject.concatMap {
            Observable.just(it).delay(150, TimeUnit.MILLISECONDS)
        }.subscribeBy {
            getSceneImage(it)
        }
    }

    override fun onMessageReceived(body: String, path: String) {
        Timber.tag("WEAR_APP").v("PHONE onMessageReceived: \n$body \n[$path]")

        // The when has no else, so a path not listed here is logged and then dropped without any
        // reply; only the update, image and scene-click paths read the body.
        when (path) {
            "/GET_WEAR_APP_ACCEPTANCE" -> {
                checkWearPermissionAction()
            }
            "/GET_HEATING_ZONES" -> {
                getHeatingZones()
            }
            "/SET_HEATING_ZONE" -> {
                updateHeatingZone(body)
            }
            "/GET_SCENE_IMAGE" -> {
                // The body is queued unparsed; its JSON is parsed later in getSceneImage, inside
                // the subscriber.
                getImageSubject.onNext(body)
            }
            "/SCENE_CLICKED" -> {
                sceneClicked(body)
            }
            "/GET_SCENES" -> {
                handleScenes()
            }
        }
    }

    private fun checkWearPermissionAction() {
        Timber.tag("WEAR_APP").v("CheckWearPermissionAction")
        // The callback replies in one of three ways: on success it sends enabled true; on an
        // AcceptanceError it sends enabled false; on any other error it sends the error text on
        // "/WEAR_APP_ACCEPTANCE".
        bridgeActionDispatcher.dispatch(Source.WATCH, CheckWearPermissionAction(object : AsyncCallback<Any, TranslatedError> {

            override fun onSuccess(result: Any) {
                Timber.tag("WEAR_APP").v("checkWearPermissionAction js onSuccess")
                wearableApiModel.sendWearAppEnabledStatus(true)
            }

            override fun onFailure(error: TranslatedError) {
                if (error is AcceptanceError) {
                    wearableApiModel.sendWearAppEnabledStatus(false)
                } else {
                    wearableApiModel.send(
                        "/WEAR_APP_ACCEPTANCE",
                        WearMessage(false, String.empty(), error.message)
                    )
                }
            }
        }))
    }

    private fun handleScenes() {
        Timber.tag("WEAR_APP").v("handleScenes")
        bridgeActionDispatcher.dispatch(
            Source.WATCH,
            GetScenesAction(object : AsyncCallback<Any, TranslatedError> {

                override fun onSuccess(result: Any) {
                    Timber.tag("WEAR_APP").v("handleScenes js scenes onSuccess")
                    // The result arrives typed as Any, so it is cast to the scenes response; a
                    // result of another type would throw ClassCastException here.
                    val resp = result as GetScenesActionResponse

                    // Each scene is given the response-wide apiVersion, and hcSerial is attached
                    // once to the whole list.
                    wearableApiModel.sendScenes(
                        ScenesList(
                            resp.scenes.map { scene ->
                                SceneViewModel(
                                    scene.id,
                                    scene.name,
                                    scene.path,
                                    resp.apiVersion
                                )
                            },
                            resp.hcSerial
                        )
                    )
                }

                override fun onFailure(error: TranslatedError) {
                    Timber.tag("WEAR_APP").v("handleScenes js scenes onFailure: ${error.message}")
                    wearableApiModel.send("/SCENES", WearMessage(false, String.empty(), error.message))
                }
            })
        )
    }

    private fun getSceneImage(body: String) {
        // Hands wearableApi both the raw body and its parsed GetSceneData.
        wearableApi.getSceneImage(body, gson.fromJson(body, GetSceneData::class.java))
    }

    private fun sceneClicked(body: String) {
        Timber.tag("WEAR_APP").v("sceneClicked with body: $body")
        bridgeActionDispatcher.dispatch(
            Source.WATCH, RunSceneAction(gson.fromJson(body, RunSceneData::class.java).sceneId, object :
                AsyncCallback<Any, TranslatedError> {
                // Success and failure both answer on "/SCENE_CLICKED_RESPONSE", so the watch tells
                // the outcomes apart only by the WearMessage flag and error text.
                override fun onSuccess(result: Any) {
                    Timber.tag("WEAR_APP").v("sceneClicked js run scene onSuccess")
                    wearableApiModel.send(
                        "/SCENE_CLICKED_RESPONSE",
                        WearMessage(true, String.empty(), String.empty())
                    )
                }

                override fun onFailure(error: TranslatedError) {
                    Timber.tag("WEAR_APP").v("sceneClicked js run scene onFailure: ${error.message}")
                    wearableApiModel.send(
                        "/SCENE_CLICKED_RESPONSE",
                        WearMessage(false, String.empty(), error.message)
                    )
                }
            })
        )
    }

    private fun getHeatingZones() {
        Timber.tag("WEAR_APP").v("getHeatingZones")
        bridgeActionDispatcher.dispatch(
            Source.WATCH,
            GetHeatingZonesAction(object : AsyncCallback<Any, TranslatedError> {

                override fun onSuccess(result: Any) {
                    Timber.tag("WEAR_APP").v("getHeatingZones js onSuccess")
                    val response = result as GetHeatingZonesActionResponse
                    wearableApiModel.sendHeatingZones(
                        HeatingZoneList(
                            response.zones.orEmpty().map { zone ->
                                HeatingZoneViewModel(
                                    zone.id,
                                    zone.name,
                                    zone.temperature,
                                    zone.timestamp,
                                    mapMode(zone.mode)
                                )
                            },
                            response.zones?.firstOrNull()?.temperatureType == TemperatureType.FAHRENHEIT
                        )
                    )
                }

                override fun onFailure(error: TranslatedError) {
                    Timber.tag("WEAR_APP").v("getHeatingZones js onFailure: ${error.message}")
                    wearableApiModel.send("/HEATING_ZONES", WearMessage(false, String.empty(), error.message))
                }
            })
        )
    }

    /**
     * Translates the bridge's heating mode into the watch model one to one, with null kept as
     * null; because this when is an expression with no else, adding a HeatingMode value will not
     * compile until a branch is added here.
     */
    private fun mapMode(mode: HeatingMode?): HeatingZoneViewModel.Mode? {
       return when (mode) {
            HeatingMode.MANUAL -> HeatingZoneViewModel.Mode.MANUAL
            HeatingMode.VACATION -> HeatingZoneViewModel.Mode.VACATION
            HeatingMode.SCHEDULE -> HeatingZoneViewModel.Mode.SCHEDULE
            null -> null
        }
    }

    private fun updateHeatingZone(body: String) {
        // Gson fills fields by reflection, so a field missing from the JSON can be null even where
        // the Kotlin type does not allow it.
        val zone = gson.fromJson(body, WearUpdatedHeatingZone::class.java)
        // This when is a statement, so a mode that matches no branch, such as a null from a
        // missing field, dispatches nothing and sends no reply.
        when (zone.mode) {
            HeatingZoneViewModel.Mode.MANUAL -> {
                setManualHeatingZone(zone)
            }
            HeatingZoneViewModel.Mode.VACATION -> {
                setVacationHeatingZone(zone)
            }
            HeatingZoneViewModel.Mode.SCHEDULE -> {
                backToSchedule(zone.id)
            }
        }
    }

    private fun setManualHeatingZone(zone: WearUpdatedHeatingZone) {
        Timber.tag("WEAR_APP").v("setManualHeatingZone zone: $zone")
        bridgeActionDispatcher.dispatch(
            Source.WATCH,
            SetManualAction(zone.id, zone.time ?: 0, zone.temperature?.toInt() ?: 0, getUpdateHeatingZoneCallback(zone.id))
        )
    }

    /**
     * Called only after an update action succeeds; it reads the zone back so the watch gets the
     * mode, temperature and timestamp the bridge actually applied, not the values it asked for.
     */
    private fun getHeatingZone(zoneId: Int) {
        bridgeActionDispatcher.dispatch(
            Source.WATCH,
            GetHeatingZoneAction(zoneId, object : AsyncCallback<Any, TranslatedError> {
                override fun onSuccess(result: Any) {
                    val response = result as GetHeatingZoneActionResponse
                    Timber.tag("WEAR_APP").v("get heating zone after set manual js onSucces: ${response.zone}")
                    // Reports the re-read zone under the id that was requested, with the timestamp
                    // narrowed to Int to fit WearUpdatedHeatingZone.
                    wearableApiModel.sendHeatingZone(
                        WearUpdatedHeatingZone(
                            zoneId,
                            mapMode(response.zone!!.mode),
                            response.zone!!.temperature,
                            response.zone!!.timestamp.toInt()
                        )
                    )
                }

                // A failed read-back is reported on the same path as a failed update, so the watch
                // gets one error route for the whole chain.
                override fun onFailure(error: TranslatedError) {
                    Timber.tag("WEAR_APP").v("get heating zone after set manual js onFailure: ${error.message}")
                    wearableApiModel.send(
                        "/UPDATE_HEATING_ZONE_RESPONSE",
                        WearMessage(false, String.empty(), error.message)
                    )
                }
            })
        )
    }

    /**
     * Shared by the manual, vacation and schedule updates. On success it sends nothing itself and
     * starts the getHeatingZone read-back instead.
     */
    private fun getUpdateHeatingZoneCallback(zoneId: Int): AsyncCallback<Any, TranslatedError> {
        return object : AsyncCallback<Any, TranslatedError> {

            override fun onSuccess(result: Any) {
                getHeatingZone(zoneId)
            }

            override fun onFailure(error: TranslatedError) {
                Timber.tag("WEAR_APP").v("updateHeatingZone js onFailure: ${error.message}")
                wearableApiModel.send(
                    "/UPDATE_HEATING_ZONE_RESPONSE",
                    WearMessage(false, String.empty(), error.message)
                )
            }
        }
    }

    private fun setVacationHeatingZone(zone: WearUpdatedHeatingZone) {
        Timber.tag("WEAR_APP").v("setVacationHeatingZone zone: $zone")
        bridgeActionDispatcher.dispatch(
            Source.WATCH,
            SetVacationAction(zone.id, zone.temperature?.toInt() ?: 0, getUpdateHeatingZoneCallback(zone.id))
        )
    }

    private fun backToSchedule(zoneId: Int) {
        Timber.tag("WEAR_APP").v("backToSchedule zoneId: $zoneId")
        // Returning to the schedule needs only the zone id; any temperature or time in the message
        // is ignored.
        bridgeActionDispatcher.dispatch(
            Source.WATCH,
            BackToScheduleAction(zoneId, getUpdateHeatingZoneCallback(zoneId))
        )
    }
}
