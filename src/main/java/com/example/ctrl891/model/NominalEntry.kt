/*
 * Describes a serializable menu entry whose choices come from a list of key-value pairs; etype
 * defaults to NOMINAL.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class NominalEntry(
    override val etype: MenuEntryType = MenuEntryType.NOMINAL,
    override val id: String,
    override val name: String,
    val values: List<KeyValue>,
    val interval: Boolean = false,
    val digits: Int,
    val default: String? = null
) : MenuEntry
