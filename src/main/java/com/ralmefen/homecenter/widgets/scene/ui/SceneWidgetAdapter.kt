/*
 * Shows scenes as rows with a name and an icon and turns row clicks into a stream of Scene values.
 * Each bound row loads its icon from item.path and sends throttled clicks into the shared
 * sceneSubject that the owning screen subscribes to.
 */
package com.ralmefen.homecenter.widgets.scene.ui

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.ui.base.BaseAdapter
import com.ralmefen.homecenter.ui.base.BaseViewHolder
import com.ralmefen.homecenter.widgets.scene.Scene
import com.ralmefen.homecenter.widgets.scene.getDefaultSceneIcon
import com.ralmefen.homecenter.widgets.scene.getJsResourcePathOrResId
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.TimeUnit

class SceneWidgetAdapter(private val items: List<Scene>, private val isApi5000: Boolean) :
    BaseAdapter<Scene, BaseViewHolder<in Scene>>(items) {

    /**
     * A PublishSubject delivers only clicks made after a subscriber attaches; earlier clicks are
     * lost.
     */
    val sceneSubject: Subject<Scene> = PublishSubject.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Scene> {
        val view =  LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_widget, parent, false)
        return SceneViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseViewHolder<in Scene>, position: Int) {
        // Other holder types get no binding; onCreateViewHolder only ever creates SceneViewHolder.
        if (holder is SceneViewHolder) {
            holder.bind(items[position], isApi5000, sceneSubject)
        }
    }

    override fun getItemCount() = items.size

    class SceneViewHolder(itemView: View): BaseViewHolder<Scene>(itemView) {
        fun bind(item: Scene, isApi5000: Boolean, sceneSubject: Subject<Scene>) {
            itemView.findViewById<TextView>(R.id.name).text = item.name
            // createFromPath returns null when the path cannot be decoded as an image file, which
            // sends the icon through Glide instead.
            val drawable = Drawable.createFromPath(item.path)
            if (drawable != null) {
                itemView.findViewById<ImageView>(R.id.itemIcon).setImageDrawable(drawable)
            } else {
                // Glide loads whatever getJsResourcePathOrResId returns for the path and shows
                // getDefaultSceneIcon(isApi5000) if that load fails.
                Glide.with(itemView.context).load(getJsResourcePathOrResId(itemView.context, item.path)).error(getDefaultSceneIcon(isApi5000)).into(itemView.findViewById<ImageView>(R.id.itemIcon))
            }
            // Two taps within one second give one emission, because throttleFirst keeps the first
            // click and drops the rest of that window.
            RxView.clicks(itemView)
                .map(VoidToUnit)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .map { item }
                .subscribe(sceneSubject)
        }

    }
}
