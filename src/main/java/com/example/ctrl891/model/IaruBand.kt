/*
 * A serializable band with an id, start and end bounds, a name, and entries that can be changed in
 * place.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class IaruBand(
    val id: String,
    val start: Int,
    val end: Int,
    val name: String,
    val entries: MutableList<IaruEntry>
)
