/*
 * Code, name and longitude/latitude pair, serializable through kotlinx.serialization annotations.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class SotaEntry(
    val code: String,
    val name: String,
    val lng: Double,
    val lat: Double
)
