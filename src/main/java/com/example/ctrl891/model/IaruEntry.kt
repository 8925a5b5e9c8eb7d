/*
 * Serializable record of an integer start and end with bandwidth, mode and text strings.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class IaruEntry(
    val start: Int,
    val end: Int,
    val bandwidth: String,
    val mode: String,
    val text: String,
)
