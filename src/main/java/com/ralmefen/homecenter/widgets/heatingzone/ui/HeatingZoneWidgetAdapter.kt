/*
 * Shows each heating zone as a row with its name and mode icon, and publishes the tapped zone
 * through heatingZoneSubject. Binding a holder pipes that row's clicks into the one shared
 * subject, which the owning screen subscribes to.
 */
package com.ralmefen.homecenter.widgets.heatingzone.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.ui.base.BaseAdapter
import com.ralmefen.homecenter.ui.base.BaseViewHolder
import com.ralmefen.homecenter.widgets.heatingzone.HeatingZone
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.TimeUnit

class HeatingZoneWidgetAdapter(private val items: List<HeatingZone>) :
		BaseAdapter<HeatingZone, BaseViewHolder<in HeatingZone>>(
				items) {

	/**
	 * As a PublishSubject, it sends only the taps made after a subscriber attaches, and it replays
	 * nothing.
	 */
	val heatingZoneSubject: Subject<HeatingZone> = PublishSubject.create<HeatingZone>()

	override fun onCreateViewHolder(
			parent: ViewGroup,
			viewType: Int): BaseViewHolder<HeatingZone> {

		val view = LayoutInflater.from(parent.context)
				.inflate(R.layout.list_item_widget, parent, false)

		return HeatingZoneViewHolder(
				view)
	}

	override fun onBindViewHolder(holder: BaseViewHolder<in HeatingZone>, position: Int) {
		// Holders of any other type are left unbound. onCreateViewHolder only creates
		// HeatingZoneViewHolder.
		when (holder) {
			is HeatingZoneWidgetAdapter.HeatingZoneViewHolder -> {
				holder.bind(items[position], heatingZoneSubject)
			}
		}
	}

	override fun getItemCount(): Int {
		return items.size
	}

	class HeatingZoneViewHolder(itemView: View) : BaseViewHolder<HeatingZone>(itemView) {

		fun bind(
				item: HeatingZone,
				heatingZoneSubject: Subject<HeatingZone>) {
			with(itemView) {
				findViewById<TextView>(R.id.name).text = item.name
				// A zone without a mode passes resource id 0.
				findViewById<ImageView>(R.id.itemIcon).setImageResource(item.mode?.appDrawableId ?: 0)
				// throttleFirst lets through only the first tap in each 1000 ms window. For
				// example, taps at 0, 400 and 1200 ms emit at 0 and 1200. map then swaps the tap
				// for the bound zone.
				RxView.clicks(this)
						.map(VoidToUnit)
						.throttleFirst(1000, TimeUnit.MILLISECONDS)
						.map { item }
						.subscribe(heatingZoneSubject)
			}
		}
	}
}
