/*
 * Holds the reply to a single-zone fetch. Every field is nullable and defaults to null, so readers
 * must check each one.
 */
package com.ralmefen.homecenter.widgets.heatingzone.actions

import com.ralmefen.homecenter.widgets.heatingzone.HeatingZone

data class GetHeatingZoneActionResponse(var hcSerial: String? = null,
                                        var login: String? = null,
                                        var zone: HeatingZone? = null)
