/*
 * Common shape of serializable menu entries; because it is sealed, its implementations must sit in
 * this module and package.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface MenuEntry {
    val id: String
    val name: String
    val etype: MenuEntryType
}
