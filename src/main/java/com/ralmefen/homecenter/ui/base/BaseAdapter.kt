/*
 * Abstract RecyclerView adapter whose holders accept items of type E.
 */
package com.ralmefen.homecenter.ui.base

import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<E, VH : BaseViewHolder<in E>>(items: List<E>) : RecyclerView.Adapter<VH>()
