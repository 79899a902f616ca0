/*
 * Holds a picker's title resource, its items and the starting selected position, compared by
 * value.
 */
package com.ralmefen.homecenter.ui.barrelPicker

class Selector(val titleResId: Int,
               val items: List<ISelectionItem>,
               val selectedPosition: Int) {

    override fun toString(): String =
            "Selector{" +
                    "titleResId= $titleResId" +
                    ", items=$items" +
                    ", selectedPosition= $selectedPosition" +
                    "}"

    /**
     * Items are compared element by element through List equals, so selectors whose item lists are
     * equal and in the same order are equal.
     */
    override fun equals(other: Any?): Boolean =
            this === other || (other is Selector
                    && titleResId == other.titleResId
                    && items == other.items
                    && selectedPosition == other.selectedPosition)


    /**
     * Combines the fields with the multiplier 31; for example, titleResId 1, items hash 5 and
     * position 2 give (31+5)*31+2 = 1118.
     */
    override fun hashCode(): Int{
        var result = titleResId
        result = 31 * result + items.hashCode()
        result = 31 * result + selectedPosition
        return result
    }
}
