/*
 * Immutable record of a host, its type, a connected flag and a last-update value.
 */
package com.example.ctrl891.model

data class DxClusterStatusEntry(
    val host: String,
    val type: String,
    val connected: Boolean,
    val lastUpdate: Long
)
