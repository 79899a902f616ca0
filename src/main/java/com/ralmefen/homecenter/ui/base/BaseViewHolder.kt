/*
 * Open RecyclerView view holder base carrying an item type parameter E.
 */
package com.ralmefen.homecenter.ui.base

import android.view.View

import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder<E>(itemView: View) : RecyclerView.ViewHolder(itemView)
