/*
 * Represents a time picker row labelled in whole hours by integer division by 3600: 5400 shows
 * "1h" and 3599 shows "0h".
 */
package com.ralmefen.homecenter.ui.barrelPicker

class TimeSelectionItem(val time: Int): ISelectionItem {
    override fun toBarrelPickerFormat(): String = "${time / 3600}h"

    /**
     * Equality uses the raw time, so 3600 and 5400 are different items even though both show "1h".
     */
    override fun equals(other: Any?): Boolean =
            this === other || (other is TimeSelectionItem && time == other.time)


    override fun hashCode(): Int = time

    override fun toString(): String {
        return "TimeSelectionItem(time=$time)"
    }
}
