/*
 * Serializable entity record holding coordinates, a list of prefixes, and an optional code that
 * defaults to null.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class DXCC(
    val name: String,
    val cq: Int,
    val itu: Int,
    val ca: String,
    val lat: Double,
    val long: Double,
    val gmt: Double,
    val prefix: List<String>,
    val code: String? = null
)
