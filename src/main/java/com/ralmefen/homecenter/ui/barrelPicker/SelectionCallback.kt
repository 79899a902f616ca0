/*
 * Receives the barrel picker's current item after each wheel selection.
 */
package com.ralmefen.homecenter.ui.barrelPicker

interface SelectionCallback {
    fun onResponse(value: ISelectionItem)
}
