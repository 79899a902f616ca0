package com.ralmefen.homecenter.ui.barrelPicker;

/**
 * Contract of wheel picker view component.
 */
public interface IWheelPicker {

}
