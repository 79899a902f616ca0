/*
 * One circular region: a nullable id, centre coordinates and a radius.
 */
package com.ralmefen.homecenter.geofencing.domain.model

data class Geofence (
        val id: String?,
        val latitude: Double,
        val longitude: Double,
        val radius: Float
)
