/*
 * Stored widget record fields, compared with the repository's hashed serial and login.
 */
package com.ralmefen.homecenter.widgets.base

interface BaseWidgetStoredData {
    val widgetId: Int
    val hcSerial: String?
    val login: String?
}
