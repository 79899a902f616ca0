/*
 * Defines the label an item shows as one row of the barrel picker.
 */
package com.ralmefen.homecenter.ui.barrelPicker

interface ISelectionItem {
    fun toBarrelPickerFormat(): String
}
