/*
 * Provides a titled wheel picker view that shows a list of selection items as strings and reports
 * which item is chosen. setItems stores the items and passes their toBarrelPickerFormat strings to
 * the WheelPicker, so each wheel index maps to the same index in items. Wheel selections and
 * setCurrentItemIndex both update currentItem. The wheel listener then hands the current item to
 * the registered SelectionCallback. Styling attributes are read in the constructor before init
 * applies them.
 */
package com.ralmefen.homecenter.ui.barrelPicker

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.utils.empty

class BarrelPicker : LinearLayout {
    private val items = ArrayList<ISelectionItem>()
    /**
     * The styling fields use 0 to mean "not set": init applies only non-zero values, and otherwise
     * the WheelPicker keeps its own defaults.
     */
    private var pickerColor: Int = 0
    private var linesColor: Int = 0
    private var itemCount: Int = 0
    private var currentItemColor: Int = 0
    private var itemTextSize: Int = 0
    private var itemSpace: Int = 0
    private var pickerTitle: Int = 0
    /**
     * Placeholder returned while the list is empty; it renders as an empty string.
     */
    private val defaultItem = object : ISelectionItem {
        override fun toBarrelPickerFormat(): String = String.empty()
    }
    private var currentItem: ISelectionItem = defaultItem
    private var selectionCallback: SelectionCallback? = null
    /**
     * Both views are looked up on every access and exist only after init has inflated the layout,
     * which is skipped in edit mode.
     */
    private val picker: WheelPicker get() = findViewById(R.id.picker)
    private val title: TextView get() = findViewById(R.id.title)

    /**
     * Returns defaultItem whenever items is empty, even if currentItem still holds an item from an
     * earlier list.
     */
    fun getCurrentItem() : ISelectionItem = if(items.isEmpty()) defaultItem else currentItem

    private fun setCurrentItem(value: ISelectionItem){
        currentItem = value
        // indexOf relies on the items' equals, so the wheel moves to the first equal item, or is
        // given -1 if value is not in the list.
        picker.setSelectedItemPosition(items.indexOf(value))
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.BarrelPicker, 0, 0)
        pickerColor = array.getColor(R.styleable.BarrelPicker_pickerColor, 0)
        linesColor = array.getColor(R.styleable.BarrelPicker_linesColor, 0)
        currentItemColor = array.getColor(R.styleable.BarrelPicker_currentItemColor, 0)
        itemCount = array.getColor(R.styleable.BarrelPicker_itemCount, 0)
        itemTextSize = array.getDimensionPixelSize(R.styleable.BarrelPicker_itemTextSize, 0)
        pickerTitle = array.getResourceId(R.styleable.BarrelPicker_pickerTitle, 0)
        itemSpace = array.getDimensionPixelSize(R.styleable.BarrelPicker_itemSpace, 0)
        // The values are copied into fields before recycle and before init, which reads them.
        array.recycle()
        if (!isInEditMode) init()
    }

    constructor(context: Context) : super(context) {
        if (!isInEditMode) init()
        setWillNotDraw(false)
    }

    private fun init() {
        View.inflate(context, R.layout.barrel_picker_layout, this)
        picker.setOnWheelChangeListener(object : WheelPicker.OnWheelChangeListener {
            override fun onWheelSelected(index: Int) {
                // The guard is needed because the wheel can report a selection while the list is
                // empty; in that case the callback receives defaultItem.
                if(items.isNotEmpty()) setCurrentItem(items[index])
                selectionCallback?.onResponse(getCurrentItem())
            }

            override fun onWheelScrolled(index: Int) {

            }

            override fun onWheelScrollStateChanged(state: Int) {

            }
        })

        if (currentItemColor != 0) picker.setSelectedItemTextColor(currentItemColor)
        if (pickerColor != 0) picker.setItemTextColor(pickerColor)
        if (linesColor != 0) picker.setIndicatorColor(linesColor)
        if (itemCount != 0) picker.setVisibleItemCount(itemCount)
        if (itemTextSize != 0) picker.setItemTextSize(itemTextSize)
        if (itemSpace != 0) picker.setItemSpace(itemSpace)
        if (pickerTitle != 0) setTitle(pickerTitle) else title.visibility = View.GONE
        picker.isCurved = true
        picker.setIndicator(true)
        picker.setAtmospheric(true)
        picker.setIndicatorSize(2)
    }

    fun setTitle(titleResId: Int) {
        title.setText(titleResId)
        title.visibility = View.VISIBLE
    }

    fun setTitle(titleText: String) {
        title.text = titleText
        title.visibility = View.VISIBLE
    }

    fun setItems(items: List<ISelectionItem>) {
        this.items.clear()
        this.items.addAll(items)
        // Replaces the previous list and rebuilds the wheel strings in the same order, which keeps
        // the indices aligned.
        picker.data = prepareData(items)
    }

    private fun prepareData(items: List<ISelectionItem>): List<String> {
        val data = ArrayList<String>()
        items.forEach { data.add(it.toBarrelPickerFormat()) }
        return data
    }

    fun setSelectionCallback(selectionCallback: SelectionCallback?) {
        this.selectionCallback = selectionCallback
    }

    fun setCurrentItemIndex(index: Int) {
        // Out-of-range indices are ignored without moving the wheel, and on an empty list every
        // index is out of range.
        if (index < items.size && index >= 0) {
            picker.setSelectedItemPosition(index)
            setCurrentItem(items[index])
        }
    }
}
