/*
 * Holds the reply that lists the zones. All fields default to null, so a null zones list differs
 * from an empty one.
 */
package com.ralmefen.homecenter.widgets.heatingzone.actions

import com.ralmefen.homecenter.widgets.heatingzone.HeatingZone

data class GetHeatingZonesActionResponse(var hcSerial: String? = null,
                                         var login: String? = null,
                                         var zones: List<HeatingZone>? = null)
