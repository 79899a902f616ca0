/*
 * Builds and refreshes the home-screen scene widget. createWidget stores a SceneWidgetStoredData
 * under the widget id, renders it through update, then reports RESULT_OK to the configuring
 * activity. update reads that stored record back and builds RemoteViews with a tap handler bound
 * to WidgetSceneActionService. It then sets the title and progress state and loads the icon with
 * Glide. The widget is pushed to AppWidgetManager once directly and again when the bitmap arrives.
 */
package com.ralmefen.homecenter.widgets.scene

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.hc.HcRepository
import com.ralmefen.homecenter.widgets.WidgetHelper
import com.ralmefen.homecenter.widgets.WidgetRepository
import com.ralmefen.homecenter.widgets.WidgetType
import com.ralmefen.homecenter.widgets.base.BaseWidgetView

import timber.log.Timber

class SceneWidgetView(
    private val context: Context,
    private val widgetHelper: WidgetHelper,
    private val widgetRepository: WidgetRepository,
    hcRepository: HcRepository
) : BaseWidgetView(context, widgetHelper, hcRepository) {

    /**
     * Data must be saved before update, since update reads only from the repository and does
     * nothing when no record exists.
     */
    fun createWidget(scene: Scene, widgetId: Int, hcSerial: String?, hcLogin: String?, activity: Activity) {
        Timber.v("createWidget $widgetId")
        widgetRepository.saveWidgetData(
            widgetId,
            SceneWidgetStoredData(widgetId, scene.id, scene.name, hcSerial, hcLogin, scene.path)
        )
        update(context, widgetId)
        setResultDataToWidget(RESULT_OK, widgetId, activity)
    }

    override fun update(context: Context, widgetId: Int) {
        widgetRepository.getWidgetData(widgetId, SceneWidgetStoredData::class.java)
            ?.let { widgetStoredData ->
                val remoteViews =
                    widgetHelper.getRemoteViewsForWidget(context.packageName, WidgetType.SCENE)
                widgetHelper.mapServiceToOnClick(
                    context,
                    widgetId,
                    remoteViews,
                    WidgetSceneActionService::class.java
                )
                Timber.v("update scene widget: $widgetStoredData")
                // The path becomes a bundled drawable id or stays a path (see
                // getJsResourcePathOrResId); if that load fails, the error request loads the
                // default scene icon instead.
                Glide
                    .with(context)
                    .asBitmap()
                    .load(getJsResourcePathOrResId(context, widgetStoredData.path))
                    .error(Glide.with(context).asBitmap().load(getDefaultSceneIcon()))
                    .into(object : SimpleTarget<Bitmap>() {
                        // Runs on Glide's callback, so it pushes the same RemoteViews again with
                        // the icon set.
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            remoteViews.setImageViewBitmap(R.id.iv_widget_scene_view_icon, resource)
                            AppWidgetManager.getInstance(context)
                                .updateAppWidget(widgetStoredData.widgetId, remoteViews)
                        }
                    })
                    .onLoadFailed(BitmapDrawable.createFromPath(widgetStoredData.path))
                remoteViews.setTextViewText(
                    R.id.tv_widget_scene_view_title,
                    widgetStoredData.title
                )
                // The progress bar is hidden when isActive holds for this widget's record and
                // shown otherwise.
                remoteViews.setViewVisibility(
                    R.id.pb_scene_progress_bar,
                    if (isActive(widgetStoredData))
                        View.GONE
                    else
                        View.VISIBLE
                )
                // The run button is kept invisible in this layout.
                remoteViews.setViewVisibility(R.id.ib_widget_scene_view_run, View.INVISIBLE)
                AppWidgetManager.getInstance(context)
                    .updateAppWidget(widgetStoredData.widgetId, remoteViews)
            }
    }

    /**
     * Chooses the default icon from the base class's isApi5000 flag.
     */
    private fun getDefaultSceneIcon() = getDefaultSceneIcon(isApi5000())

    /**
     * Lists every widget instance hosted for WidgetSceneProvider.
     */
    override fun getAppWidgetsIds(): IntArray {
        return AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, WidgetSceneProvider::class.java))
    }
}
