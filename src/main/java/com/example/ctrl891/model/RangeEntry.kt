/*
 * Serializable menu entry for a numeric range, bounded by min and max, with a unit, digit count,
 * decimal flag, and optional filter, default and step.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class RangeEntry(
    override val etype: MenuEntryType = MenuEntryType.RANGE,
    override val id: String,
    override val name: String,
    val min: Int,
    val max: Int,
    val unit: String,
    val decimal: Boolean,
    val filter: Boolean = false,
    val digits:  Int,
    val default: String? = null,
    val step: Int? = null
): MenuEntry
